/*
 * Holds the run's settings as one lazily built, process-wide instance whose fields come from a
 * single SnakeYAML load in the constructor. The constructor is package-private so tests can read
 * any path, while getInstance always reads browserstack.yml relative to the working directory. A
 * missing file or an empty document leaves every field at its default: no credentials, every
 * switch off, capture mode MANUAL. The exception-details map and the TestContextOptions object are
 * handed out live, so every holder of the instance sees the others' changes.
 */
package com.browserstack.config;

import com.browserstack.percy.PercyCaptureMode;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The run's settings, read once from browserstack.yml in the working directory. Without the file
 * every setting keeps its default, so patching is off.
 */
public class BrowserStackConfig {
    private static BrowserStackConfig instance;

    private String userName;
    private String accessKey;
    private String framework;
    private boolean percy;
    private PercyCaptureMode percyCaptureMode = PercyCaptureMode.MANUAL;
    private boolean accessibility;
    private boolean testObservability;
    private final TestContextOptions testContextOptions = new TestContextOptions();
    // platform index -> (session name -> last error message)
    private final Map<Integer, Map<String, String>> exceptionDetails = new HashMap<>();

    /**
     * Synchronized so concurrent first calls still build one instance; the file is read only on
     * that first call, so later edits to it go unseen.
     */
    public static synchronized BrowserStackConfig getInstance() {
        if(instance == null) {
            instance = new BrowserStackConfig(Paths.get("browserstack.yml"));
        }
        return instance;
    }

    BrowserStackConfig(Path file) {
        if(!Files.exists(file)) {
            return;
        }
        Map<?, ?> yml;
        try (Reader reader = Files.newBufferedReader(file)) {
            // SnakeYAML returns null for an empty document, which is handled below.
            yml = new Yaml().load(reader);
        } catch (IOException e) {
            // Read errors surface as UncheckedIOException, so an unreadable file fails getInstance
            // instead of falling back to defaults.
            throw new UncheckedIOException(e);
        }
        if(yml == null) {
            return;
        }
        userName = text(yml, "userName");
        accessKey = text(yml, "accessKey");
        framework = text(yml, "framework");
        percy = flag(yml, "percy");
        accessibility = flag(yml, "accessibility");
        testObservability = flag(yml, "testObservability");
        String captureMode = text(yml, "percyCaptureMode");
        if(captureMode != null) {
            // Upper-casing accepts any case, so "testcase" gives TESTCASE; a name outside the enum
            // makes valueOf throw IllegalArgumentException out of the constructor.
            percyCaptureMode = PercyCaptureMode.valueOf(captureMode.toUpperCase());
        }
        // Only a mapping is read; a missing or scalar testContextOptions leaves the options object
        // untouched.
        if(yml.get("testContextOptions") instanceof Map) {
            Map<?, ?> options = (Map<?, ?>) yml.get("testContextOptions");
            testContextOptions.setSkipSessionName(flag(options, "skipSessionName"));
            testContextOptions.setSkipSessionStatus(flag(options, "skipSessionStatus"));
        }
    }

    private static String text(Map<?, ?> map, String key) {
        // Any scalar becomes its toString, so YAML true and the quoted string "true" read the
        // same; a missing key gives null.
        return map.get(key) == null ? null : map.get(key).toString();
    }

    private static boolean flag(Map<?, ?> map, String key) {
        // parseBoolean is true only for "true" in any case, so a missing key, yes, 1 or a typo all
        // read as false.
        return Boolean.parseBoolean(text(map, key));
    }

    public boolean shouldPatch() {
        // Both credentials must be non-null and non-empty; userName someone with accessKey ''
        // gives false.
        return userName != null && !userName.isEmpty() && accessKey != null && !accessKey.isEmpty();
    }

    public TestContextOptions getTestContextOptions() {
        return testContextOptions;
    }

    public boolean shouldSkipSessionStatus() {
        return testContextOptions.isSkipSessionStatus();
    }

    public boolean getPercy() {
        return percy;
    }

    public PercyCaptureMode getPercyCaptureMode() {
        return percyCaptureMode;
    }

    public String getFramework() {
        return framework;
    }

    public boolean getAccessibility() {
        return accessibility;
    }

    public boolean isTestOpsAutomateSession() {
        return testObservability && shouldPatch();
    }

    public Map<Integer, Map<String, String>> getExceptionDetails() {
        // Returns the live map, not a copy, so writes through it are what later readers see.
        return exceptionDetails;
    }
}
