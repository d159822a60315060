package com.browserstack.percy;

/**
 * Stand-in: the visual-capture service is not rebuilt here, so a session's capture state holds
 * nothing.
 */
public class PercyCaptureSession {
}
