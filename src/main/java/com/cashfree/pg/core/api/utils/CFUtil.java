/*
 * Builds and reads the error JSON objects. The two factories wrap a message and a code in a fixed
 * status "FAILED" and type "request_failed". getResponseFromError turns such an object into a
 * CFErrorResponse, and getMapFromCFErrorResponse flattens one back into a map with the same four
 * keys.
 */
package com.cashfree.pg.core.api.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Errors travel as JSON objects with "status", "message", "code" and "type".
 */
public class CFUtil {

    public static CFErrorResponse getResponseFromError(JSONObject error) {
        // optString never throws on a missing key, so a partial object such as {"message":"collect
        // request expired"} still yields a response that carries that message.
        return new CFErrorResponse(error.optString("status"), error.optString("message"),
                error.optString("code"), error.optString("type"));
    }

    public static JSONObject getCancelledResponse() {
        return getError("payment has been cancelled", "action_cancelled");
    }

    public static JSONObject getFailedResponse(String message) {
        return getError(message, "payment_failed");
    }

    public static Map<String, String> getMapFromCFErrorResponse(CFErrorResponse errorResponse) {
        Map<String, String> map = new HashMap<>();
        map.put("status", errorResponse.getStatus());
        map.put("message", errorResponse.getMessage());
        map.put("code", errorResponse.getCode());
        map.put("type", errorResponse.getType());
        return map;
    }

    private static JSONObject getError(String message, String code) {
        JSONObject error = new JSONObject();
        try {
            error.put("status", "FAILED");
            error.put("message", message);
            error.put("code", code);
            error.put("type", "request_failed");
        } catch (JSONException ignored) {
            // put throws only for a null key or a non-finite number
        }
        return error;
    }
}
