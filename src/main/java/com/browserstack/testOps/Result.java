/*
 * Records a run's outcome as a status string with an optional throwable and writes it into an
 * event's JSON. The package-private constructor allows other statuses, such as TestData's skipped,
 * besides the passed and failed factories.
 */
package com.browserstack.testOps;

import com.browserstack.utils.ObservabilityUtilityMethods;

import org.json.JSONObject;

/**
 * How a run ended and, for a failure, the throwable's class, message and stack trace.
 */
public class Result {
    private final String status;
    private final Throwable throwable;

    Result(String status, Throwable throwable) {
        this.status = status;
        this.throwable = throwable;
    }

    public static Result passed() {
        return new Result("passed", null);
    }

    public static Result failed(Throwable throwable) {
        return new Result("failed", throwable);
    }

    void addTo(JSONObject json) {
        json.put("result", status);
        // Only a throwable adds failure keys, so failed(null) writes just result failed; a null
        // message drops failure_message because put with null removes it.
        if (throwable != null) {
            json.put("failure_type", throwable.getClass().getName());
            json.put("failure_message", throwable.getMessage());
            json.put("failure_backtrace", ObservabilityUtilityMethods.getStackTraceAsString(throwable));
        }
    }
}
