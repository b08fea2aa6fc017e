/*
 * A WebView with JavaScript enabled whose client forwards page start and page finish to an
 * optional WebViewCallback. authenticatePayment reads the order and session ids from CFPersistence
 * at call time, so they must be stored before it is called.
 */
package com.cashfree.pg.core.api.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cashfree.pg.core.api.persistence.CFPersistence;

/**
 * Shows the subscription's authentication page, at
 * {cf.base.url}subscriptions/{id}/authenticate?payment_session_id={session id}.
 */
public class CFWebView extends WebView {

    private WebViewCallback webViewCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public CFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The callback can be set after construction, so each event checks for it; events
                // that come before setWebViewCallback are dropped.
                if (webViewCallback != null) {
                    webViewCallback.onLoad();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webViewCallback != null) {
                    webViewCallback.onLoadFinished();
                }
            }
        });
    }

    public void setWebViewCallback(WebViewCallback webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    public void authenticatePayment() {
        CFPersistence persistence = CFPersistence.getInstance();
        // Uri.encode escapes characters such as "/" or "&" in the ids so they cannot break the
        // path or the query. With the property unset, the base is empty and the URL is relative.
        loadUrl(System.getProperty("cf.base.url", "") + "subscriptions/" + Uri.encode(persistence.getOrderId())
                + "/authenticate?payment_session_id=" + Uri.encode(persistence.getPaymentSessionID()));
    }
}
