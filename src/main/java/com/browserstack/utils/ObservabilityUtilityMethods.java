/*
 * Wraps run events in an envelope holding event_type and the run's JSON, then POSTs them with one
 * shared HttpClient. The URL is read from the system property on every post, falling back to the
 * public collector, so setting the property any time before a post redirects it. Sending is
 * synchronous and never throws: any failure goes only to the debug log. The file-path and
 * method-body helpers locate a test class's source under src/test/java.
 */
package com.browserstack.utils;

import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Sends run events to the observability collector. Its URL is the system property
 * browserstack.observability.url.
 */
public class ObservabilityUtilityMethods {
    private static final String DEFAULT_COLLECTOR_URL = "https://collector-observability.browserstack.com/api/v1/event";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Where a test class's source lives: "src/test/java/" + the class name with dots as slashes, cut
     * at "$", + ".java".
     */
    public static String testFilePath(String className) {
        // The $ is escaped because split takes a regex;
        // "com.browserstack.example.Example$SampleTests" gives
        // "src/test/java/com/browserstack/example/Example.java".
        return "src/test/java/" + className.split("\\$")[0].replace('.', '/') + ".java";
    }

    /**
     * The method's source text, from its declaration through its closing brace; null when the file
     * or the method isn't there.
     */
    public static String recreateMethodBody(Method method) {
        try {
            // A missing or unreadable file makes readString throw an IOException, which ends in
            // null.
            String source = Files.readString(Paths.get(testFilePath(method.getDeclaringClass().getName())));
            // Group 1 starts at the first modifier or type word after the indent and runs through
            // the opening brace: word tokens each followed by whitespace (void, public static,
            // List<String>), the name, parameters with no ")", then a throws clause free of ";"
            // and "{"; the first matching overload wins.
            Matcher declaration = Pattern.compile("(?m)^[ \\t]*((?:[\\w<>\\[\\],.]+\\s+)+"
                    + Pattern.quote(method.getName()) + "\\s*\\([^)]*\\)[^;{]*\\{)").matcher(source);
            if (!declaration.find()) {
                return null;
            }
            int depth = 0;
            // Counting starts on the declaration's own "{", so for "void a() { if (x) { } }" depth
            // goes 1, 2, 1, 0 and the last brace ends the body.
            for (int i = declaration.end() - 1; i < source.length(); i++) {
                if (source.charAt(i) == '{') {
                    depth++;
                } else if (source.charAt(i) == '}' && --depth == 0) {
                    return source.substring(declaration.start(1), i + 1);
                }
            }
            // Braces that never balance run off the end and give null.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void sendRunEvent(String eventType, EventData data) {
        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        // HookData and its subclasses go under hook_run; TestData and any other EventData under
        // test_run.
        event.put(data instanceof HookData ? "hook_run" : "test_run", data.toJson());
        postEvent(event);
    }

    static void postEvent(JSONObject event) {
        try {
            // A malformed URL property makes URI.create throw, which the catch below handles like
            // any send error.
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("browserstack.observability.url", DEFAULT_COLLECTOR_URL)))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(event.toString()))
                    .build();
            // The response body is discarded and its status isn't checked, so only a failure to
            // send reaches the catch.
            CLIENT.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Throwable e) {
            // toConsole is false, so a failed post is silent on the console and appears only in
            // the debug log.
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString()
                            + "][ OBSERVABILITY ] Exception in sending " + event.optString("event_type") + " : "
                            + getStackTraceAsString(e) + "\n"
                    , false, true
            );
        }
    }
}
