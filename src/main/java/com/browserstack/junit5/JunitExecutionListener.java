/*
 * Receives JUnit 5 lifecycle callbacks as static calls and turns them into observability events
 * sent through ObservabilityUtilityMethods.sendRunEvent: tests become TestData (TestRunStarted,
 * TestRunFinished) and hooks become HookData (HookRunStarted, HookRunFinished). Test data is kept
 * by the caller's test id from start to finish, and the open hook is kept per thread from
 * hookStart until hookFinish or hookFail, so the finishing call must run on the same thread as the
 * start. CurrentTestMap links hooks to tests: each-hooks take the thread's current test, after-all
 * hooks the thread's last test, and before-all hooks are filed under a scope id that is attached
 * to tests finishing in that scope. The first executionStarted call also wraps System.out and
 * System.err so console output is captured. Each public method catches all errors and writes them
 * as observability debug output.
 */
package com.browserstack.junit5;

import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JunitExecutionListener {
    /**
     * Keyed by the caller's test id; it carries a started test's data over to executionFinished.
     */
    private static final ConcurrentHashMap<String, EventData> testDataMap = new ConcurrentHashMap<>();
    /**
     * Holds one open hook per thread, so a second hookStart on the same thread before it finishes
     * replaces the first.
     */
    private static final ConcurrentHashMap<Integer, HookData> hookDataByThreadId = new ConcurrentHashMap<>();
    /**
     * Read and set only under the class lock in executionStarted.
     */
    private static Boolean logCaptureEnabled =  false;

    public static void executionStarted(
            boolean collectObservabilityData,
            String testId,
            String testName,
            String testPath,
            ArrayList<String> tags,
            Method method
    ) {
        try {

            try {
                // The class lock makes concurrent first calls wrap the streams only once; without
                // it two threads could each wrap them.
                synchronized (JunitExecutionListener.class) {
                    if (!logCaptureEnabled) {
                        // The current stream is kept as the delegate for the wrapper; the boolean
                        // is true for stderr and false for stdout.
                        final PrintStream stdout = System.out;
                        System.setOut(new LogReportingAPI(stdout, false));
                        final PrintStream stderr = System.err;
                        System.setErr(new LogReportingAPI(stderr, true));
                        logCaptureEnabled = true;
                    }
                }
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug(
                        "\n[" + Instant.now().toString()
                                + "][ OBSERVABILITY ] Exception in enable log capturing : "
                                + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                        , false, true
                );
            }

            // Log capture is set up even when observability data is off; only the test event is
            // skipped.
            if (!collectObservabilityData) {
                return;
            }
            TestData testData;
            // Gets a fresh random UUID and its start time here; the UUID links hooks and the
            // finish event to this test.
            testData = (TestData) new TestData()
                    .setName(testName)
                    .setCode(ObservabilityUtilityMethods.recreateMethodBody(method))
                    .setUuid(UUID.randomUUID().toString())
                    .setFilePathFromClassName(testPath)
                    .setStartedAt()
                    .setFramework("Junit-5")
                    .setTags(tags)
                    .setScope(new ArrayList<>());
            testDataMap.put(testId, testData);
            // Marks this test as the thread's current test, so BEFORE_EACH and AFTER_EACH hooks on
            // this thread link to it.
            CurrentTestMap.addToCurrentTestMapFromThreadId(testData.uuid());

            ObservabilityUtilityMethods.sendRunEvent("TestRunStarted", testData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in populating data for test start : "
                            + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }
    }

    /**
     * Returns the stored list of before-all hook UUIDs for the scope, or a new empty list when the
     * scope has none.
     */
    private static ArrayList<String> getScopeHooks(String scopeId) {
        HashMap<String, ArrayList<String>> scopeHooksMap = CurrentTestMap.getScopeHooksMap();
        ArrayList<String> hooks= new ArrayList<String>();
        if (scopeHooksMap.containsKey(scopeId))
            hooks = scopeHooksMap.get(scopeId);
        return hooks;
    }

    public static void executionFinished(
            boolean collectObservabilityData,
            String testId,
            String scopeId,
            String status,
            Throwable throwable
    ) {

        // Returns before the try, so CurrentTestMap is left as it is when observability is off.
        if (!collectObservabilityData) return;

        try {
            // Clears the thread's current test before the result is built.
            CurrentTestMap.removeFromCurrentTestMapFromThreadId();

            // A test id with no earlier executionStarted gives null, so setHooks throws; the catch
            // logs it and no finish event is sent.
            TestData testData = (TestData) testDataMap.get(testId);
            testData.setHooks(getScopeHooks(scopeId));
            Result result;
            // "SUCCESSFUL" maps to passed, "FAILED" to failed with the given throwable, "ABORTED"
            // to failed with a made-up throwable, and any other string to passed; a null status
            // throws and is logged by the catch.
            switch (status) {
                case "SUCCESSFUL":
                    result = Result.passed();
                    break;
                case "FAILED":
                    result = Result.failed(throwable);
                    break;
                case "ABORTED":
                    Throwable abortException = new Throwable("Test is aborted");
                    // An empty stack trace leaves only the message "Test is aborted" in the
                    // reported failure.
                    abortException.setStackTrace(new StackTraceElement[0]);
                    result = Result.failed(abortException);
                    break;
                default:
                    result = Result.passed();
                    break;
            }
            testData.stop(result);
            ObservabilityUtilityMethods.sendRunEvent("TestRunFinished", testData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in populating data for test end : "
                            + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }
    }

    /**
     * Builds and finishes a skipped test in one call: no start time is set, no TestRunStarted is
     * sent and CurrentTestMap is not touched.
     */
    public static void executionSkipped(
            boolean collectObservabilityData,
            String testId,
            String testName,
            String testPath,
            ArrayList<String> tags,
            String scopeId,
            Method method
    ) {
        if (!collectObservabilityData) return;

        try {
            TestData testData = (TestData) new TestData()
                    .setName(testName)
                    .setCode(ObservabilityUtilityMethods.recreateMethodBody(method))
                    .setUuid()
                    .setFilePathFromClassName(testPath)
                    .setFramework("Junit-5")
                    .setTags(tags)
                    .setScope(new ArrayList<>());
            testData.skip();
            testData.setHooks(getScopeHooks(scopeId));
            // Stored under the test id like a started test.
            testDataMap.put(testId, testData);
            ObservabilityUtilityMethods.sendRunEvent("TestRunFinished", testData);

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in populating data for test skip : "
                            + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }

    }

    /**
     * The hook type is read from the annotation text, and the type decides which test or scope the
     * hook is linked to.
     */
    public static void hookStart(Method method, Class<?> aClass, String scopeId) {
        try {
            String hookType = null;
            // The first annotation whose text contains one of the four words wins; a method with
            // none keeps a null type and is still sent, without any test or scope link.
            for (Annotation annotation : method.getAnnotations()) {
                String annotationStr = annotation.toString();
                if (annotationStr.contains("BeforeEach")) {
                    hookType = "BEFORE_EACH";
                    break;
                } else if (annotationStr.contains("AfterEach")) {
                    hookType = "AFTER_EACH";
                    break;
                } else if (annotationStr.contains("BeforeAll")) {
                    hookType = "BEFORE_ALL";
                    break;
                } else if (annotationStr.contains("AfterAll")) {
                    hookType = "AFTER_ALL";
                    break;
                }
            }

            HookData hookData = (HookData) new HookData()
                    .setHookType(hookType)
                    .setName(method.getName())
                    .setUuid()
                    .setFilePathFromClassName(aClass.getName())
                    .setStartedAt()
                    .setFramework("Junit-5")
                    .setScope(new ArrayList<>());

            // Each-hooks link to the thread's current test, after-all hooks to the thread's last
            // test, and before-all hooks are filed under the scope id so getScopeHooks attaches
            // them to tests that finish in it.
            if (Objects.equals(hookType, "BEFORE_EACH") || Objects.equals(hookType, "AFTER_EACH")) {
                hookData.setTestRunId(CurrentTestMap.getTestForCurrentThread());
            } else if (Objects.equals(hookType, "BEFORE_ALL")) {
                CurrentTestMap.addToScopeHooksMap(scopeId, hookData.uuid());
            } else if (Objects.equals(hookType, "AFTER_ALL")) {
                hookData.setTestRunId(CurrentTestMap.getLastTestForCurrentThread());
            }

            ObservabilityUtilityMethods.sendRunEvent("HookRunStarted", hookData);

            // The hook is registered for the thread only after its start event is sent; hookFinish
            // or hookFail later removes it.
            CurrentTestMap.addHookToCurrentThread(hookData.uuid());
            hookDataByThreadId.put(UtilityMethods.getCurrentThreadId(), hookData);

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in populating data for hook start : "
                            + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }
    }

    /**
     * Reads the open hook for this thread and sends it as passed; if no hook is open, stop throws,
     * the catch logs it and CurrentTestMap is not updated.
     */
    public static void hookFinish(Method method, Object o) {
        try {
            Integer threadId = UtilityMethods.getCurrentThreadId();
            HookData hookData = hookDataByThreadId.get(threadId);
            hookDataByThreadId.remove(threadId);
            hookData.stop(Result.passed());
            CurrentTestMap.removeHookFromCurrentThread();
            ObservabilityUtilityMethods.sendRunEvent("HookRunFinished", hookData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in populating data for hook finish : "
                            + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }
    }

    /**
     * Works like hookFinish but sends the hook as failed with the given throwable.
     */
    public static void hookFail(Object o, Throwable throwable) {
        try {
            Integer threadId = UtilityMethods.getCurrentThreadId();
            HookData hookData = hookDataByThreadId.get(threadId);
            hookDataByThreadId.remove(threadId);
            hookData.stop(Result.failed(throwable));
            CurrentTestMap.removeHookFromCurrentThread();
            ObservabilityUtilityMethods.sendRunEvent("HookRunFinished", hookData);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in populating data for hook fail : "
                            + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }
    }
}
