package com.browserstack.percy;

/**
 * When Percy captures: only where the test asks for it, or at the end of each testcase.
 */
public enum PercyCaptureMode {
    MANUAL,
    TESTCASE
}
