/*
 * Wraps a console PrintStream so every byte still reaches the wrapped stream. Once startLogCapture
 * has run, the bytes are also gathered into lines per thread, and each line is reported as a
 * TEST_LOG entry. Output flows write → capture → record. capture buffers bytes in the thread's
 * currentLine until a newline. record then sends each non-empty line to the CLI's test framework
 * as a LOG POST event when the CLI is running, or else to the Listener tagged with the thread's
 * current test. The static capturing flag is shared by every instance, and the thread-local
 * recording flag is shared as well.
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.HashMap;

// Stands in for System.out/err: passes everything through and records each line as a log of the running test.
public class LogReportingAPI extends PrintStream {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * Volatile so that threads already writing output see the switch made by startLogCapture on
     * another thread without locking.
     */
    private static volatile boolean capturing = false;
    /**
     * True only while this thread is inside record, so any output produced during record on the
     * same thread passes straight through instead of being captured and recorded again
     * recursively.
     */
    private static final ThreadLocal<Boolean> recording = ThreadLocal.withInitial(() -> false);

    /**
     * Kept per thread so that output from tests running in parallel is never spliced into one
     * line.
     */
    private final ThreadLocal<ByteArrayOutputStream> currentLine = ThreadLocal.withInitial(ByteArrayOutputStream::new);
    private final boolean isErr;

    public LogReportingAPI(PrintStream original, boolean isErr) {
        // Passes autoFlush as true, so the wrapped stream is flushed on println and on every
        // byte-array write, as PrintStream does with autoflush.
        super(original, true);
        this.isErr = isErr;
    }

    public static void startLogCapture() {
        capturing = true;
    }

    // kept in the SDK log; also printed to the console when toConsole
    public static void observabilityDebug(String message, boolean toConsole, boolean isError) {
        if (isError) {
            logger.warn(message);
        } else {
            logger.debug(message);
        }
        if (toConsole) {
            stdoutLogger.info(message);
        }
    }

    @Override
    public void write(int b) {
        // The byte goes to the console first, so printing is never held back by reporting.
        super.write(b);
        capture(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        capture(buf, off, len);
    }

    private void capture(byte[] buf, int off, int len) {
        // Before startLogCapture, or while this thread is recording, bytes are only passed
        // through.
        if (!capturing || recording.get()) {
            return;
        }
        ByteArrayOutputStream line = currentLine.get();
        // Example: writing "a\r\nb" records "a" and leaves "b" buffered until a later newline, and
        // a line that is empty or only "\r" records nothing.
        for (int i = off; i < off + len; i++) {
            if (buf[i] != '\n') {
                line.write(buf[i]);
                continue;
            }
            String message = line.toString().replace("\r", "");
            line.reset();
            if (!message.isEmpty()) {
                record(message);
            }
        }
    }

    private void record(String message) {
        recording.set(true);
        try {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("kind", "TEST_LOG");
            // The level comes from which stream this wraps, not from the text.
            entry.put("level", isErr ? "error" : "info");
            entry.put("message", message);
            entry.put("timestamp", Instant.now().toString());
            SdkCLI sdkCLI = SdkCLI.getInstance();
            String testUuid;
            // The CLI path takes precedence, and the framework attaches the entry to its current
            // test instance.
            if (sdkCLI.isRunning() && sdkCLI.getTestFramework() != null) {
                sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG, HookState.POST, entry);
            } else if (Config.getInstance().isBuildAndAuthPresent() && (testUuid = CurrentTestMap.getTestForCurrentThread()) != null) {
                JSONObject log = new JSONObject(entry);
                log.put("test_run_uuid", testUuid);
                Listener.getInstance().logCreated(log);
            }
        } catch (Throwable t) {
            logger.debug("Exception in recording a log line: {}", UtilityMethods.getStackTraceAsString(t));
        } finally {
            // Reset in finally so that a failed record does not leave this thread's later output
            // uncaptured.
            recording.set(false);
        }
    }
}
