/*
 * Collects one run's fields through chained setters, stamps the start with setStartedAt and the
 * end with stop, and turns them into the JSON that ObservabilityUtilityMethods.sendRunEvent sends.
 * Subclasses add their own keys on top of toJson's result. Nothing is checked: a field never set
 * stays null, and toJson leaves its key out because JSONObject.put with null removes the key.
 */
package com.browserstack.testOps;

import com.browserstack.utils.ObservabilityUtilityMethods;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * What a test or hook run event says of its run. Setters return this, so calls chain.
 */
public class EventData {
    private String name;
    private String code;
    private String uuid;
    private String filePath;
    private Instant startedAt;
    private Instant finishedAt;
    private String framework;
    private List<String> tags;
    private List<String> scope;
    private Result result;

    public EventData setName(String name) {
        this.name = name;
        return this;
    }

    public EventData setCode(String code) {
        this.code = code;
        return this;
    }

    public EventData setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public EventData setUuid() {
        // Each call draws a fresh random UUID and replaces any earlier id.
        return setUuid(UUID.randomUUID().toString());
    }

    public EventData setFilePathFromClassName(String className) {
        // For example "com.acme.ShopTest$Inner" gives "src/test/java/com/acme/ShopTest.java".
        this.filePath = ObservabilityUtilityMethods.testFilePath(className);
        return this;
    }

    public EventData setStartedAt() {
        this.startedAt = Instant.now();
        return this;
    }

    public EventData setFramework(String framework) {
        this.framework = framework;
        return this;
    }

    public EventData setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public EventData setScope(List<String> scope) {
        this.scope = scope;
        return this;
    }

    public String uuid() {
        return uuid;
    }

    /**
     * The finish time is taken now; a second call overwrites both time and result.
     */
    public void stop(Result result) {
        this.finishedAt = Instant.now();
        this.result = result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("name", name);
        json.put("code", code);
        json.put("file_name", filePath);
        json.put("started_at", startedAt);
        json.put("finished_at", finishedAt);
        json.put("framework", framework);
        json.put("tags", tags);
        json.put("scope", scope);
        // Without a stop call the JSON has no result key at all.
        if (result != null) {
            result.addTo(json);
        }
        return json;
    }
}
