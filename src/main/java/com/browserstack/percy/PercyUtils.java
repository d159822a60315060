package com.browserstack.percy;

import com.browserstack.logger.BrowserstackLoggerFactory;

import org.slf4j.Logger;

/**
 * Stand-in for the visual-capture service, which is not rebuilt here: it only logs the capture it
 * was asked for.
 */
public class PercyUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyUtils.class);

    public static void autoCapturePercy(String captureName) {
        LOGGER.info("Percy stand-in: capture asked for: {}", captureName);
    }
}
