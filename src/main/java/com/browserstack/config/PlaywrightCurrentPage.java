/*
 * Holds the state of one Playwright page's test (status strings, session name and collected error
 * messages) and reports it to the remote session. Each report is a JSON object with an "action"
 * and an "arguments" object, formatted as "browserstack_executor: <json>" and passed as the
 * argument to a page.evaluate call whose script does nothing. updateStatus and updateSessionName
 * first check the BrowserStackConfig singleton and return early when patching is off. updateStatus
 * also sends an annotation through annotateSession before the status. The three sending methods
 * catch every Throwable and log it, so a reporting failure never reaches the test.
 */
package com.browserstack.config;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.microsoft.playwright.Page;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

public class PlaywrightCurrentPage {
    private Page page;
    /**
     * Compared without regard to case: null or the text "null" sends nothing, "failed" reports a
     * failure, and any other value is reported as passed.
     */
    private String sessionStatus;
    private String sessionName;
    private String testStatus;
    /**
     * Entries are joined with " | " to form the failure reason sent by updateStatus.
     */
    private ArrayList<String> sessionErrorMessage;

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PlaywrightCurrentPage.class);

    public PlaywrightCurrentPage(Page page, Integer threadId, String testStatus, String sessionStatus, String sessionName,
                                 ArrayList<String> sessionErrorMessage) {
        this.page = page;
        this.sessionStatus = sessionStatus;
        this.sessionName = sessionName;
        this.testStatus = testStatus;

        // A null list is replaced by an empty one so addSessionErrorMessage can append right away.
        if(sessionErrorMessage == null) {
            this.sessionErrorMessage = new ArrayList<>();
        } else {
            this.sessionErrorMessage = sessionErrorMessage;
        }
    }

    public void updateStatus() {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

        if(!browserStackConfig.shouldPatch()) {
            return;
        }

        // Both a real null and the string "null" count as no status.
        if(sessionStatus != null && !sessionStatus.equalsIgnoreCase("null")) {
            try {
                JSONObject executor = new JSONObject();
                JSONObject arguments = new JSONObject();

                executor.put("action", "setSessionStatus");
                // Example: errors ["timeout", "assert"] with session name "Login" give reason
                // "timeout | assert" and the annotation "Login failed with error: timeout |
                // assert".
                if(sessionErrorMessage != null && sessionStatus.equalsIgnoreCase("failed")) {
                    arguments.put("status", "failed");
                    String reason = StringUtils.join(sessionErrorMessage, " | ");
                    arguments.put("reason", reason);
                    executor.put("arguments", arguments);

                    String executorCommand = String.format("browserstack_executor: %s", executor);
                    String message = "Session failed with error: " + reason;
                    if(sessionName != null) {
                        message = sessionName + " failed with error: " + reason;
                    }
                    // The error annotation is sent before the status command.
                    annotateSession(message, "error");
                    // The script ignores its argument; the command text reaches the session only
                    // as the evaluate argument.
                    page.evaluate("_ => {}", executorCommand);
                }

                else {
                    // Reached for any status other than "failed", such as "passed" or "skipped",
                    // and sent with an empty reason.
                    arguments.put("status", "passed");
                    arguments.put("reason", "");
                    executor.put("arguments", arguments);

                    String executorCommand = String.format("browserstack_executor: %s", executor);

                    String message = "Session passed!: ";
                    if(sessionName != null) {
                        message = sessionName + " Passed!";
                    }
                    annotateSession(message, "info");
                    // The skip flag is checked only in this branch: the passed annotation is still
                    // sent, and a failed status is sent whatever the flag is.
                    if (!browserStackConfig.shouldSkipSessionStatus()) {
                        page.evaluate("_ => {}", executorCommand);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without sending when patching is off or the test context options ask to skip the
     * session name.
     */
    public void updateSessionName(String name) {
        if(!BrowserStackConfig.getInstance().shouldPatch() || BrowserStackConfig.getInstance().getTestContextOptions().isSkipSessionName()) {
            return;
        }

        try {
            JSONObject executor = new JSONObject();
            JSONObject arguments = new JSONObject();

            executor.put("action", "setSessionName");
            // A null name sends nothing and leaves the stored name as it was.
            if (name != null) {
                // Stored before sending, so later status messages use the new name even if the
                // evaluate call throws.
                setSessionName(name);
                arguments.put("name", name);
                executor.put("arguments", arguments);

                String executorCommand = String.format("browserstack_executor: %s", executor);
                page.evaluate("_ => {}", executorCommand);
            }
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
    /**
     * Not gated by shouldPatch; it sends only when both message and level are non-null, and
     * updateStatus passes "error" or "info" as the level.
     */
    public void annotateSession(String message, String level) {
        try {
            JSONObject executor = new JSONObject();
            JSONObject arguments = new JSONObject();

            executor.put("action", "annotate");
            if (message != null && level != null) {
                arguments.put("data", message);
                arguments.put("level", level);
                executor.put("arguments", arguments);
                String executorCommand = String.format("browserstack_executor: %s", executor);
                page.evaluate("_ => {}", executorCommand);
            }
        } catch (Throwable e) {
            LOGGER.error(e.getLocalizedMessage());
            e.printStackTrace();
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

    public void addSessionErrorMessage(String message) {
        this.sessionErrorMessage.add(message);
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
