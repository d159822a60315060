/*
 * Accessibility automation counts only when the config enables accessibility and has non-empty
 * credentials.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

public class AccessibilityUtilityMethods {
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        return config.getAccessibility() && config.shouldPatch();
    }
}
