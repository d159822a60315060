package com.browserstack.testOps;

import org.json.JSONObject;

/**
 * A hook's run: besides the common fields, its type and the test it belongs to.
 */
public class HookData extends EventData {
    private String hookType;
    private String testRunId;

    public HookData setHookType(String hookType) {
        this.hookType = hookType;
        return this;
    }

    public HookData setTestRunId(String testRunId) {
        this.testRunId = testRunId;
        return this;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson().put("hook_type", hookType).put("test_run_id", testRunId);
    }
}
