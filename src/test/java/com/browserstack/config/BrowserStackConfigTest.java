/*
 * Checks the config both through the singleton and through the package-private constructor. The
 * first test reads browserstack.yml from the working directory, so it passes only with a file that
 * has credentials, framework cucumber-testng, percyCaptureMode TESTCASE and the percy,
 * accessibility and testObservability switches on. The second writes its own files to a temporary
 * directory and never touches the singleton.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.AccessibilityUtilityMethods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserStackConfigTest {
    @Test
    void sampleConfigTurnsEverySwitchOn() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        assertTrue(config.shouldPatch());
        assertEquals("cucumber-testng", config.getFramework());
        assertTrue(config.getPercy());
        assertEquals(PercyCaptureMode.TESTCASE, config.getPercyCaptureMode());
        assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        assertTrue(config.isTestOpsAutomateSession());
    }

    @Test
    void contextOptionsAreReadAndMissingCredentialsOrFileTurnPatchingOff(@TempDir Path dir) throws IOException {
        // accessKey is an empty quoted string, so credentials count as absent though userName is
        // set; testObservability true then still gives no observability session.
        Path file = Files.writeString(dir.resolve("browserstack.yml"), "userName: someone\naccessKey: ''\n"
                + "testObservability: true\ntestContextOptions:\n  skipSessionName: true\n  skipSessionStatus: true\n");
        BrowserStackConfig config = new BrowserStackConfig(file);
        assertTrue(config.getTestContextOptions().isSkipSessionName());
        assertTrue(config.shouldSkipSessionStatus());
        assertFalse(config.shouldPatch());
        assertFalse(config.isTestOpsAutomateSession());
        // No percyCaptureMode key keeps the MANUAL default.
        assertEquals(PercyCaptureMode.MANUAL, config.getPercyCaptureMode());

        // A path that doesn't exist gives an all-default config rather than an error.
        BrowserStackConfig defaults = new BrowserStackConfig(dir.resolve("absent.yml"));
        assertFalse(defaults.shouldPatch());
        assertFalse(defaults.shouldSkipSessionStatus());
        assertEquals(PercyCaptureMode.MANUAL, defaults.getPercyCaptureMode());
    }
}
