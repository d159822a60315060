/*
 * Drives the library's reporting paths once: a Selenium session and a hand-run JUnit 5 lifecycle
 * while the GridStub is up, then two Playwright pages after it is stopped. main sets the collector
 * URL and platform index as system properties before anything posts, because
 * ObservabilityUtilityMethods reads the URL afresh on every post. The JUnit part calls
 * JunitExecutionListener in lifecycle order: the BeforeAll hook once, then for each test its
 * start, its BeforeEach hook and its finish, and last a skip for the disabled test.
 */
package com.browserstack.example;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.junit5.JunitExecutionListener;
import com.browserstack.stubs.GridStub;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Playwright;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Does a test framework integration's part with the sample browserstack.yml: a Selenium session
 * and the run events of a small JUnit 5 class go to the stand-in server of stubs/, and two
 * Playwright pages in Debian's Chromium are reported through their own no-op scripts.
 */
public class Example {
    /** The JUnit 5 class whose run the example reports. */
    public static class SampleTests {
        @BeforeAll
        static void openDatabase() {
            System.out.println("database opened");
        }

        @BeforeEach
        void login() {
            System.out.println("logged in");
        }

        @Test
        void addsToCart() {
            System.out.println("cart has 1 item");
        }

        @Test
        void paysOrder() {
            throw new AssertionError("card declined");
        }

        @Disabled
        @Test
        void refundsOrder() {}
    }

    public static void main(String[] args) throws Exception {
        GridStub stub = new GridStub(0);
        // The property must be the full endpoint that postEvent posts to; left unset, events would
        // go to the default collector URL.
        System.setProperty("browserstack.observability.url", stub.url() + "/api/v1/event");
        System.setProperty("browserstack.platformIndex", "0");
        // Stopping in finally frees the stub even when the Selenium or JUnit part throws; the
        // exception then propagates and playwright() never runs.
        try {
            selenium(stub);
            junit();
        } finally {
            stub.stop();
        }
        playwright();
    }

    private static void selenium(GridStub stub) throws Exception {
        // The stub's URL is the remote WebDriver endpoint, so the session and its id come from it.
        RemoteWebDriver driver = new RemoteWebDriver(new URL(stub.url()), new ImmutableCapabilities("browserName", "chrome"));
        TestNgCurrentRemoteWebdriver session = new TestNgCurrentRemoteWebdriver(driver, 1, driver.getSessionId().toString(), null, null, null);
        session.updateSessionName("example selenium session");
        session.addSessionErrorMessage("element not found");
        session.addSessionErrorMessage("timed out");
        session.setSessionStatus("failed");
        session.updateStatus();
        session.quitSessionProcessing();
        session.quitWebDriver();
        // Prints the config singleton's live per-platform map, so whatever the session calls above
        // stored there shows up here.
        System.out.println("exception details: " + BrowserStackConfig.getInstance().getExceptionDetails());
    }

    private static void junit() throws Exception {
        Class<SampleTests> testClass = SampleTests.class;
        String scope = testClass.getName();
        Method beforeAll = testClass.getDeclaredMethod("openDatabase");
        Method beforeEach = testClass.getDeclaredMethod("login");
        // One instance serves the BeforeEach hook and both tests, unlike JUnit's default of a new
        // instance per test method.
        SampleTests instance = new SampleTests();

        JunitExecutionListener.hookStart(beforeAll, testClass, scope);
        // The static BeforeAll method takes a null receiver, and hookFinish gets null because a
        // class-level hook has no instance.
        beforeAll.invoke(null);
        JunitExecutionListener.hookFinish(beforeAll, null);
        for (String name : List.of("addsToCart", "paysOrder")) {
            Method test = testClass.getDeclaredMethod(name);
            JunitExecutionListener.executionStarted(true, name, name, scope, new ArrayList<>(List.of("example")), test);
            JunitExecutionListener.hookStart(beforeEach, testClass, scope);
            beforeEach.invoke(instance);
            JunitExecutionListener.hookFinish(beforeEach, instance);
            try {
                // Method.invoke wraps whatever the test throws in InvocationTargetException, so
                // getCause recovers paysOrder's AssertionError for the FAILED report; addsToCart
                // returns normally and is reported SUCCESSFUL.
                test.invoke(instance);
                JunitExecutionListener.executionFinished(true, name, scope, "SUCCESSFUL", null);
            } catch (InvocationTargetException e) {
                JunitExecutionListener.executionFinished(true, name, scope, "FAILED", e.getCause());
            }
        }
        // The disabled test is never invoked; only its skip is reported, with an empty tag list.
        JunitExecutionListener.executionSkipped(true, "refundsOrder", "refundsOrder", scope, new ArrayList<>(),
                scope, testClass.getDeclaredMethod("refundsOrder"));
    }

    private static void playwright() {
        // Browser download is turned off because the launch below uses the system Chromium at
        // /usr/bin/chromium.
        Playwright.CreateOptions options = new Playwright.CreateOptions().setEnv(Map.of("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1"));
        // Try-with-resources closes the browser before Playwright itself; the flags start headless
        // Chromium without a sandbox and without background network, update, sync or first-run
        // activity.
        try (Playwright playwright = Playwright.create(options);
             Browser browser = playwright.chromium().launch(new BrowserType.LaunchOptions()
                     .setExecutablePath(Paths.get("/usr/bin/chromium"))
                     .setHeadless(true)
                     .setArgs(List.of("--no-sandbox", "--disable-gpu", "--disable-background-networking",
                             "--disable-component-update", "--disable-sync", "--no-first-run")))) {
            // Per PlaywrightCurrentPageTest, a failed update sends an error annotation with the
            // messages joined by " | ", then the session status.
            PlaywrightCurrentPage failed = new PlaywrightCurrentPage(browser.newPage(), 1, null, "failed", null, null);
            failed.updateSessionName("example playwright session");
            failed.addSessionErrorMessage("element not found");
            failed.addSessionErrorMessage("timed out");
            failed.updateStatus();

            new PlaywrightCurrentPage(browser.newPage(), 1, null, "passed", null, null).updateStatus();
            System.out.println("playwright: both pages reported");
        }
    }
}
