/*
 * Reports session name, status and annotations to a remote Selenium session: each public method
 * fills an arguments object and passes it to execute, which wraps it with the action name and runs
 * it as a script on the driver. No method returns a value or lets an exception out.
 */
package com.browserstack.utils;

import com.browserstack.logger.BrowserstackLoggerFactory;

import org.json.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;

/**
 * Reports to a Selenium session by executing a "browserstack_executor: {json}" script on it. Errors
 * are logged rather than rethrown.
 */
public class SeleniumMethodUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SeleniumMethodUtils.class);

    public static void markSessionStatus(String status, String reason, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("status", status);
        // A null reason drops the key from arguments, since JSONObject.put with null removes it.
        arguments.put("reason", reason);
        execute("setSessionStatus", arguments, driver);
    }

    public static void markSessionName(String name, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("name", name);
        execute("setSessionName", arguments, driver);
    }

    public static void annotateTest(String message, String level, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("data", message);
        arguments.put("level", level);
        execute("annotate", arguments, driver);
    }

    private static void execute(String action, JSONObject arguments, RemoteWebDriver driver) {
        try {
            JSONObject executor = new JSONObject();
            executor.put("action", action);
            executor.put("arguments", arguments);
            // For markSessionName("checkout") the script is "browserstack_executor: " followed by
            // an object with action setSessionName and arguments holding name checkout; JSONObject
            // fixes no key order.
            driver.executeScript(String.format("browserstack_executor: %s", executor));
        } catch (Throwable e) {
            // Throwable covers WebDriver errors such as a closed session; only the localized
            // message is logged, with no stack trace.
            LOGGER.error(e.getLocalizedMessage());
        }
    }
}
