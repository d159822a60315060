package com.browserstack.utils;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Wraps stdout or stderr: every write goes on to the original stream, and each whole line written
 * while the thread runs a test or hook is also sent as a LogCreated event of that hook, else test.
 */
public class LogReportingAPI extends PrintStream {
    private static final PrintStream ORIGINAL_OUT = System.out;
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);
    // Set while this thread sends a log, so whatever the sending writes isn't captured again.
    private static final ThreadLocal<Boolean> SENDING = ThreadLocal.withInitial(() -> false);

    private final boolean isError;
    private final ThreadLocal<ByteArrayOutputStream> pendingLine = ThreadLocal.withInitial(ByteArrayOutputStream::new);

    public LogReportingAPI(PrintStream original, boolean isError) {
        super(original, true);
        this.isError = isError;
    }

    @Override
    public void write(int b) {
        super.write(b);
        capture(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        capture(buf, off, len);
    }

    private void capture(byte[] buf, int off, int len) {
        if (SENDING.get()) {
            return;
        }
        ByteArrayOutputStream line = pendingLine.get();
        for (int i = off; i < off + len; i++) {
            if (buf[i] == '\n') {
                send(line.toString(StandardCharsets.UTF_8));
                line.reset();
            } else {
                line.write(buf[i]);
            }
        }
    }

    private void send(String message) {
        String hook = CurrentTestMap.getHookForCurrentThread();
        String test = CurrentTestMap.getTestForCurrentThread();
        if (hook == null && test == null) {
            return;
        }
        JSONObject log = new JSONObject();
        log.put(hook != null ? "hook_run_uuid" : "test_run_uuid", hook != null ? hook : test);
        log.put("level", isError ? "ERROR" : "INFO");
        log.put("message", message);
        log.put("timestamp", Instant.now().toString());
        JSONObject event = new JSONObject();
        event.put("event_type", "LogCreated");
        event.put("log", log);
        SENDING.set(true);
        try {
            ObservabilityUtilityMethods.postEvent(event);
        } finally {
            SENDING.set(false);
        }
    }

    /**
     * Writes the message to the original standard output and/or to this class's debug log.
     */
    public static void observabilityDebug(String message, boolean toConsole, boolean toDebugLog) {
        if (toConsole) {
            ORIGINAL_OUT.print(message);
        }
        if (toDebugLog) {
            LOGGER.debug(message);
        }
    }
}
