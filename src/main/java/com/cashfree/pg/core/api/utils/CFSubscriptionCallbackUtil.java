/*
 * Keeps one static host callback; a new setCallback replaces the old one. Until a callback is set,
 * every send is silently dropped. Being static, the reference lives as long as the process and
 * keeps whatever the callback object refers to.
 */
package com.cashfree.pg.core.api.utils;

/**
 * Hands each screen's outcome to the callback that the host app sets.
 */
public class CFSubscriptionCallbackUtil {

    public interface CFSubscriptionCallback {

        void onVerify(CFSubscriptionResponse response);

        void onFailure(CFErrorResponse errorResponse);
    }

    private static CFSubscriptionCallback callback;

    public static void setCallback(CFSubscriptionCallback subscriptionCallback) {
        callback = subscriptionCallback;
    }

    public static void sendOnVerify(CFSubscriptionResponse response) {
        if (callback != null) {
            callback.onVerify(response);
        }
    }

    public static void sendOnFailure(CFErrorResponse errorResponse) {
        if (callback != null) {
            callback.onFailure(errorResponse);
        }
    }
}
