/*
 * Tracks one RemoteWebDriver session with its thread id, session id, status, name and error
 * messages, and pushes the name and final status to the remote session through
 * SeleniumMethodUtils. Each error message is appended to a list and, when a running platform index
 * is known, also recorded in BrowserStackConfig's exception details under the session name.
 * quitSessionProcessing runs end-of-session work: a Percy capture and the end of the accessibility
 * scan, both only for cucumber frameworks, and an observability sync annotation. quitWebDriver
 * closes the driver and drops any error. A PercyCaptureSession exists only when Percy was enabled
 * at construction.
 */
package com.browserstack.config;

import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.remote.RemoteWebDriver;

public class TestNgCurrentRemoteWebdriver {
    private RemoteWebDriver remoteWebDriver;
    private Integer threadId;
    private String sessionId;
    private String sessionStatus;
    private String sessionName;
    private String testStatus;
    private ArrayList<String> sessionErrorMessage;

    /**
     * Stays null when Percy is off at construction, so callers of getPercySession must expect
     * null.
     */
    private PercyCaptureSession percySession;


    public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver, Integer threadId, String sessionId, String sessionStatus, String sessionName,
                                        ArrayList<String> sessionErrorMessage) {
        this.remoteWebDriver = remoteWebDriver;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;

        // A null list becomes an empty one, so addSessionErrorMessage can append without a check.
        if(sessionErrorMessage == null) {
            this.sessionErrorMessage = new ArrayList<>();
        } else {
            this.sessionErrorMessage = sessionErrorMessage;
        }

        if(BrowserStackConfig.getInstance().getPercy()) {
          percySession = new PercyCaptureSession();
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public ArrayList<String> getSessionErrorMessage() {
        return sessionErrorMessage;
    }

    public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
        this.sessionErrorMessage = sessionErrorMessage;
    }

    public void updateStatus() {
      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
      // The skip flag here blocks both the passed and the failed report.
      if (!browserStackConfig.shouldPatch() || browserStackConfig.shouldSkipSessionStatus()) {
        return;
      }

      if (sessionStatus != null && !sessionStatus.equalsIgnoreCase("null")) {
        // Example: status "FAILED" with errors ["a", "b"] sends failed with reason "a | b"; any
        // other non-null status, apart from the text "null", sends passed with an empty reason.
        if (sessionErrorMessage != null && sessionStatus.equalsIgnoreCase("failed")) {
          String reason = StringUtils.join(sessionErrorMessage, " | ");
          SeleniumMethodUtils.markSessionStatus("failed", reason, remoteWebDriver);
        } else {
          SeleniumMethodUtils.markSessionStatus("passed", "", remoteWebDriver);
        }
      }
    }

    /**
     * The name is stored even when null, but it is sent only when non-null; this method does not
     * check shouldPatch.
     */
    public void updateSessionName(String name) {
      setSessionName(name);
      if (name != null) {
        SeleniumMethodUtils.markSessionName(name, remoteWebDriver);
      }
    }
    /**
     * Any exception from quit is dropped, so a call on a driver that is already closed does not
     * throw.
     */
    public void quitWebDriver() {
      try {
        remoteWebDriver.quit();
      } catch (Exception e) {}
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    public PercyCaptureSession getPercySession() {
        return percySession;
    }
    public void addSessionErrorMessage(String message) {
        // Appended first, so the message is kept in the list even if the exception-details
        // bookkeeping below fails.
        this.sessionErrorMessage.add(message);

        // for exception details
        try {
            // A null index means no running platform is known, and only the list is updated.
            Integer index = UtilityMethods.getRunningPlatformIndex();

            if(index != null) {
                // The inner map for a platform is created on the first message for that platform.
                if(BrowserStackConfig.getInstance().getExceptionDetails().get(index) == null) {
                    BrowserStackConfig.getInstance().getExceptionDetails().put(index, new HashMap<>());
                }

                // Keyed by session name, so a later message for the same name and platform
                // replaces the earlier one.
                BrowserStackConfig.getInstance().getExceptionDetails().get(index).put(
                    this.getSessionName(), message
                );
            }
        } catch (Throwable ignored) {}
    }

    public void quitSessionProcessing() {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

        // The Percy testcase capture needs Percy on, capture mode TESTCASE and a framework name
        // containing "cucumber".
        if(browserStackConfig.getPercy() && browserStackConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
            if(browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("cucumber")) {
                PercyUtils.autoCapturePercy("testcase");
            }
        }

        // The accessibility scan is ended here only for cucumber frameworks, and only when the
        // session is an accessibility automation session.
        if(browserStackConfig != null && browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains("cucumber")) {
            if(AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
                AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(BrowserStackConfig.getInstance(), null, remoteWebDriver);
            }
        }

        if(browserStackConfig.isTestOpsAutomateSession()) {
            // Example message: "ObservabilitySync:1700000000000", the current time in epoch
            // milliseconds, sent as a debug annotation.
            String message = "ObservabilitySync:" + System.currentTimeMillis();
            SeleniumMethodUtils.annotateTest(message, "debug", this.getRemoteWebDriver());
        }
    }
    public void setRemoteWebDriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
    }

    public Integer getThreadId() {
        return threadId;
    }

    public void setThreadId(Integer threadId) {
        this.threadId = threadId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }
}
