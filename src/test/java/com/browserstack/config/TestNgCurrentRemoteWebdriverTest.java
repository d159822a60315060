/*
 * Opens sessions through TestNgCurrentRemoteWebdriver on a local GridStub and checks what the grid
 * recorded for each session: its name, status and reason, the annotation sent at session end, and
 * that quitting ends it. It also checks the exception details held by the BrowserStackConfig
 * singleton. The grid and the browserstack.platformIndex property are set up once for all tests.
 * Each test opens its own session, so each test reads only its own session's record.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.stubs.GridStub;

import java.io.IOException;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

class TestNgCurrentRemoteWebdriverTest {
    private static GridStub grid;

    @BeforeAll
    static void startGrid() throws IOException {
        grid = new GridStub(0);
        // The failure test reads the exception details under this same index, 3.
        System.setProperty("browserstack.platformIndex", "3");
    }

    @AfterAll
    static void stopGrid() {
        grid.stop();
        System.clearProperty("browserstack.platformIndex");
    }

    private static TestNgCurrentRemoteWebdriver newSession() throws IOException {
        RemoteWebDriver driver = new RemoteWebDriver(new URL(grid.url()), new ImmutableCapabilities("browserName", "chrome"));
        // getSessionId() then gives the id the grid stored the session under, which the tests use
        // as the key into grid.sessions.
        return new TestNgCurrentRemoteWebdriver(driver, 1, driver.getSessionId().toString(), null, null, null);
    }

    @Test
    void failedSessionIsNamedAndReportedWithJoinedMessagesAndExceptionDetails() throws IOException {
        TestNgCurrentRemoteWebdriver current = newSession();
        current.updateSessionName("checkout");
        current.addSessionErrorMessage("first");
        current.addSessionErrorMessage("second");
        current.setSessionStatus("failed");
        current.updateStatus();

        GridStub.Session recorded = grid.sessions.get(current.getSessionId());
        assertEquals("checkout", recorded.name);
        assertEquals("failed", recorded.status);
        // Both messages arrive in order, joined by " | ". The exception details under the session
        // name hold just the last one, "second".
        assertEquals("first | second", recorded.reason);
        assertEquals("second", BrowserStackConfig.getInstance().getExceptionDetails().get(3).get("checkout"));
    }

    @Test
    void skippedSessionStatusSendsNoStatus() throws IOException {
        TestNgCurrentRemoteWebdriver current = newSession();
        current.setSessionStatus("failed");
        BrowserStackConfig.getInstance().getTestContextOptions().setSkipSessionStatus(true);
        try {
            current.updateStatus();
        } finally {
            // The flag sits on the shared singleton, so it is reset in finally even when
            // updateStatus throws.
            BrowserStackConfig.getInstance().getTestContextOptions().setSkipSessionStatus(false);
        }
        assertNull(grid.sessions.get(current.getSessionId()).status);
    }

    @Test
    void sessionEndSendsObservabilitySyncAndQuitEndsTheSession() throws IOException {
        TestNgCurrentRemoteWebdriver current = newSession();
        current.quitSessionProcessing();
        current.quitWebDriver();

        GridStub.Session recorded = grid.sessions.get(current.getSessionId());
        assertEquals(1, recorded.annotations.size());
        // If the annotation is not "ObservabilitySync:" followed by thirteen digits, the message
        // argument shows the actual annotation.
        assertTrue(recorded.annotations.get(0).matches("debug: ObservabilitySync:\\d{13}"), recorded.annotations.get(0));
        assertTrue(recorded.ended);
    }
}
