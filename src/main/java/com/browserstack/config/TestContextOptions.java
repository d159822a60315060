/*
 * Two flags, both false by default, for skipping the session name and the session status;
 * PlaywrightCurrentPage reads skipSessionName through BrowserStackConfig.getTestContextOptions.
 */
package com.browserstack.config;

public class TestContextOptions {
    private boolean skipSessionName = false;
    private boolean skipSessionStatus = false;

    public boolean isSkipSessionName() {
        return skipSessionName;
    }

    public boolean isSkipSessionStatus() {
        return skipSessionStatus;
    }

    public void setSkipSessionName(boolean skipSessionName) {
        this.skipSessionName = skipSessionName;
    }

    public void setSkipSessionStatus(boolean skipSessionStatus) {
        this.skipSessionStatus = skipSessionStatus;
    }
}
