package com.browserstack.utils;

public class UtilityMethods {
    /**
     * The index of the platform this run is for, from the system property
     * browserstack.platformIndex; null when it is unset or not a number.
     */
    public static Integer getRunningPlatformIndex() {
        try {
            return Integer.valueOf(System.getProperty("browserstack.platformIndex"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getCurrentThreadId() {
        return (int) Thread.currentThread().getId();
    }
}
