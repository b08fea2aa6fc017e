/*
 * Page JavaScript calls these methods on a WebView background thread. Each call posts its string
 * to the main thread, where it is parsed into a CFSubscriptionResponse and routed to the final or
 * the interim callback method. The callback is checked inside the posted task rather than when
 * posting, so removeCallback also silences messages that are already queued.
 */
package com.cashfree.pg.core.api.subscription;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.cashfree.pg.core.api.utils.CFLogger;
import com.cashfree.pg.core.api.utils.CFSubscriptionResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS bridge of the authentication page. The page calls its two methods with
 * {"subscription_id": ...}; the callback is reached on the main thread until removeCallback.
 */
public class CFSubscriptionElementPaymentJSInterfaceImpl {

    public interface CFSubscriptionInterface {

        void onResponseReceived(CFSubscriptionResponse response);

        void onSubscriptionStatus(CFSubscriptionResponse response);
    }

    private static final String TAG = "CFSubscriptionElementPaymentJSInterfaceImpl";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CFSubscriptionInterface callback;

    public CFSubscriptionElementPaymentJSInterfaceImpl(CFSubscriptionInterface callback) {
        this.callback = callback;
    }

    /**
     * After this, queued and future messages are ignored; nothing can attach a callback again.
     */
    public void removeCallback() {
        callback = null;
    }

    /** The final response of the page. */
    @JavascriptInterface
    public void onResponseReceived(String data) {
        post(data, true);
    }

    /** An interim status of the page. */
    @JavascriptInterface
    public void onSubscriptionStatus(String data) {
        post(data, false);
    }

    private void post(String data, boolean isFinal) {
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            try {
                // A body that is not JSON or has no "subscription_id" throws JSONException, which
                // is logged and dropped. For example, "{}" reaches no callback at all.
                CFSubscriptionResponse response = new CFSubscriptionResponse(new JSONObject(data).getString("subscription_id"));
                if (isFinal) {
                    callback.onResponseReceived(response);
                } else {
                    callback.onSubscriptionStatus(response);
                }
            } catch (JSONException e) {
                CFLogger.getInstance().logError(TAG, e.getMessage());
            }
        });
    }
}
