package com.browserstack.v2;

import com.browserstack.utils.UtilityMethods;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SdkCliUtils {
  // the CLI binary: the setting BROWSERSTACK_CLI_PATH, else ~/.browserstack/cli/browserstack-cli (nothing is downloaded)
  public static String setupCliPath() {
    String path = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_CLI_PATH");
    if (path != null && !path.isEmpty()) {
      return path;
    }
    String binary = System.getProperty("os.name").toLowerCase().contains("win") ? "browserstack-cli.exe" : "browserstack-cli";
    return Paths.get(System.getProperty("user.home"), ".browserstack", "cli", binary).toString();
  }

  // the BROWSERSTACK_* environment
  public static Map<String, String> getEnvVarMap() {
    Map<String, String> env = new HashMap<>();
    System.getenv().forEach((key, value) -> {
      if (key.startsWith("BROWSERSTACK_")) {
        env.put(key, value);
      }
    });
    return env;
  }

  // observers of a framework state and hook; the state's type keeps the two state enums apart
  public static String getHookRegistryKey(Enum<?> state, Enum<?> hook) {
    return state.getDeclaringClass().getSimpleName() + ":" + state.name() + ":" + hook.name();
  }
}
