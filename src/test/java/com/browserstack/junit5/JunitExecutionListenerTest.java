/*
 * Calls the static JunitExecutionListener methods directly, as JUnit would around a test and its
 * hooks, and checks the events they post to a local GridStub serving as the collector. The
 * collector's URL is put in the browserstack.observability.url property once. Its event list is
 * cleared before each test, so index 0 is the first event of the current test. Events are read
 * back in the order received, and a run is the hook_run or test_run object of one event.
 */
package com.browserstack.junit5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.stubs.GridStub;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JunitExecutionListenerTest {
    private static GridStub collector;

    /** The class whose test and hooks the listener is told about; JUnit doesn't run it. */
    static class Sample {
        @BeforeAll
        static void setUpAll() {}

        /**
         * The first test expects setUp to be reported with hook_type BEFORE_EACH.
         */
        @BeforeEach
        void setUp() {
            // This line is called between hookStart and hookFinish. It is expected to reach the
            // collector as an INFO LogCreated event tied to the hook's uuid.
            System.out.println("hello from setUp");
        }

        /**
         * The first test expects this exact source text, "void check() {}", as the test run's
         * code, so reformatting or filling this body breaks it.
         */
        void check() {}
    }

    @BeforeAll
    static void startCollector() throws IOException {
        collector = new GridStub(0);
        System.setProperty("browserstack.observability.url", collector.url() + "/api/v1/event");
    }

    @AfterAll
    static void stopCollector() {
        collector.stop();
    }

    @BeforeEach
    void clearEvents() {
        collector.events.clear();
    }

    private static Method sample(String name) throws NoSuchMethodException {
        return Sample.class.getDeclaredMethod(name);
    }

    private static void start(String testId) throws NoSuchMethodException {
        JunitExecutionListener.executionStarted(true, testId, "check", Sample.class.getName(), new ArrayList<>(List.of("smoke")), sample("check"));
    }

    private static List<String> eventTypes() {
        return collector.events.stream().map(event -> event.getString("event_type")).collect(Collectors.toList());
    }

    private static JSONObject run(int index) {
        JSONObject event = collector.events.get(index);
        // A LogCreated event has neither key, so getJSONObject throws here; only indexes of hook
        // or test events may be passed.
        return event.has("hook_run") ? event.getJSONObject("hook_run") : event.getJSONObject("test_run");
    }

    @Test
    void failedTestWithEachHookAndItsOutputIsReportedAndLinked() throws Exception {
        start("t1");
        JunitExecutionListener.hookStart(sample("setUp"), Sample.class, "scope-1");
        new Sample().setUp();
        // A null failure finishes the hook as passed, as the fourth event shows.
        JunitExecutionListener.hookFinish(sample("setUp"), null);
        JunitExecutionListener.executionFinished(true, "t1", "scope-1", "FAILED", new AssertionError("boom"));

        assertEquals(List.of("TestRunStarted", "HookRunStarted", "LogCreated", "HookRunFinished", "TestRunFinished"), eventTypes());
        assertEquals("void check() {}", run(0).getString("code"));
        // The hook is linked to its test by test_run_id, the uuid of the first event.
        assertEquals(List.of("BEFORE_EACH", run(0).getString("uuid")), List.of(run(1).getString("hook_type"), run(1).getString("test_run_id")));
        JSONObject log = collector.events.get(2).getJSONObject("log");
        assertEquals(List.of(run(1).getString("uuid"), "INFO", "hello from setUp"),
                List.of(log.getString("hook_run_uuid"), log.getString("level"), log.getString("message")));
        assertEquals("passed", run(3).getString("result"));
        assertEquals(List.of("failed", AssertionError.class.getName(), "boom"),
                List.of(run(4).getString("result"), run(4).getString("failure_type"), run(4).getString("failure_message")));
    }

    @Test
    void abortedTestFailsAndCarriesItsScopesBeforeAllHook() throws Exception {
        JunitExecutionListener.hookStart(sample("setUpAll"), Sample.class, "scope-2");
        JunitExecutionListener.hookFinish(sample("setUpAll"), null);
        start("t2");
        // The setUpAll hook ran under scope-2. Finishing the test under that same scope is what is
        // expected to put the hook's uuid into the test's hooks list.
        JunitExecutionListener.executionFinished(true, "t2", "scope-2", "ABORTED", null);

        assertEquals(List.of("HookRunStarted", "HookRunFinished", "TestRunStarted", "TestRunFinished"), eventTypes());
        assertEquals(List.of(run(0).getString("uuid")), run(3).getJSONArray("hooks").toList());
        // ABORTED comes with no throwable, yet it is reported as failed with a fixed message.
        assertEquals(List.of("failed", "Test is aborted"), List.of(run(3).getString("result"), run(3).getString("failure_message")));
    }

    @Test
    void skippedTestSendsOnlyASkippedFinish() throws Exception {
        JunitExecutionListener.executionSkipped(true, "t3", "check", Sample.class.getName(), new ArrayList<>(), "scope-3", sample("check"));

        assertEquals(List.of("TestRunFinished"), eventTypes());
        assertEquals("skipped", run(0).getString("result"));
        // A skipped test never started, so its only event has no started_at.
        assertFalse(run(0).has("started_at"));
    }

    @Test
    void failingHookFinishesFailed() throws Exception {
        JunitExecutionListener.hookStart(sample("setUp"), Sample.class, "scope-4");
        // The first argument is null here. The exception still closes the hook started above as
        // failed, carrying the exception's message.
        JunitExecutionListener.hookFail(null, new IllegalStateException("no database"));

        assertEquals(List.of("HookRunStarted", "HookRunFinished"), eventTypes());
        assertEquals(List.of("failed", "no database"), List.of(run(1).getString("result"), run(1).getString("failure_message")));
    }

    @Test
    void nothingIsSentWithoutObservability() throws Exception {
        JunitExecutionListener.executionStarted(false, "t5", "check", Sample.class.getName(), new ArrayList<>(), sample("check"));
        JunitExecutionListener.executionFinished(false, "t5", "scope-5", "SUCCESSFUL", null);
        JunitExecutionListener.executionSkipped(false, "t6", "check", Sample.class.getName(), new ArrayList<>(), "scope-5", sample("check"));

        // With observability false, none of the three calls posts anything.
        assertTrue(collector.events.isEmpty());
    }
}
