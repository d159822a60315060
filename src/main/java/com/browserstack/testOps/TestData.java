package com.browserstack.testOps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A test's run: besides the common fields, the uuids of the hooks that belong to it.
 */
public class TestData extends EventData {
    private List<String> hooks = new ArrayList<>();

    public TestData setHooks(List<String> hooks) {
        this.hooks = hooks;
        return this;
    }

    /**
     * Finishes a test that never started, as skipped.
     */
    public void skip() {
        stop(new Result("skipped", null));
    }

    @Override
    public JSONObject toJson() {
        return super.toJson().put("hooks", hooks);
    }
}
