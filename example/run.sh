#!/usr/bin/env bash
# The README's start command. Builds the SDK and the stand-ins, starts the cloud stand-in, runs this TestNG suite
# with the SDK as its JVM agent on the CLI path, on the legacy path (no CLI) and on the CLI path again (by then the
# CLI stand-in knows the failed test, so orchestration runs its class first), then prints what the stand-ins recorded.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
(cd "$root" && mvn -q -B install -DskipTests)
cd "$here"
rm -rf log
mkdir -p log
port=${PORT:-18555}
java -cp "$root/stubs/target/stand-ins.jar" standin.cloud.CloudStandIn "$port" log/cloud-requests.jsonl > log/cloud-stand-in.out 2>&1 &
standin=$!
trap 'kill $standin 2>/dev/null || true' EXIT
until grep -q listening log/cloud-stand-in.out; do sleep 0.2; done
base=http://127.0.0.1:$port
export BROWSERSTACK_HUB_URL=$base/wd/hub BROWSERSTACK_API_URL=$base BROWSERSTACK_COLLECTOR_URL=$base \
  BROWSERSTACK_EDS_URL=$base BROWSERSTACK_ACCESSIBILITY_URL=$base PERCY_SERVER_ADDRESS=$base

suite() {
  echo "=== run: $1"
  BROWSERSTACK_CLI_PATH=$2 mvn -B test | grep -E "Tests run:|FAILURE!|^(searched|accessibility)" | sort -u || true
}
suite "CLI path" "$root/stubs/bin/browserstack-cli"
suite "legacy path (no CLI program)" "$here/no-cli-here"
suite "CLI path again" "$root/stubs/bin/browserstack-cli"

show() { # title, file, pattern
  echo; echo "--- $1"
  grep -E "$3" "$2" | cut -c1-400 || echo "(none)"
}
cli=log/cli-requests.jsonl cloud=log/cloud-requests.jsonl
show "CLI: sessions started and stopped (build link)" $cli '"method":"(StartBinSession|StopBinSession)"'
show "CLI: DriverInit caps, framework start/stop" $cli '"method":"(DriverInit|AutomationFrameworkStart|AutomationFrameworkStop)"'
show "CLI: test framework events (results)" $cli '"method":"TestFrameworkEvent".*"test_framework_state":"TEST","test_hook_state":"POST"'
show "CLI: test session events" $cli '"method":"TestSessionEvent","request"'
show "CLI: log events (stdout lines, screenshots)" $cli '"method":"LogCreatedEvent","request"'
show "CLI: orchestration" $cli '"method":"TestOrchestration"'
show "Automate: session names, statuses, annotations" $cloud '"path":"/automate/sessions/|browserstack_executor'
show "TestHub (legacy): build start and event batches" $cloud '"path":"/api/v(2/builds|1/batch)"'
show "Test orchestration (legacy)" $cloud '"path":"/testorchestration'
show "Accessibility: saved scans" $cloud '"path":"/api/v1/automate/'
show "Percy snapshots" $cloud '"path":"/percy/'
show "Key metrics sent at cleanup" $cloud '"path":"/send_sdk_events"'
