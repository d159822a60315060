package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;

/**
 * Stand-in for the grid's accessibility scanner, which is not rebuilt here: it only logs the end of
 * the scan for the driver's session.
 */
public class AccessibilitySeleniumUtilityMethods {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(AccessibilitySeleniumUtilityMethods.class);

    public static void onAccessibilityScanEnd(BrowserStackConfig config, String testName, RemoteWebDriver driver) {
        LOGGER.info("Accessibility stand-in: scan ended for session {}", driver.getSessionId());
    }
}
