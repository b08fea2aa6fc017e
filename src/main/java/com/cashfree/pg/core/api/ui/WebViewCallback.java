/*
 * Load events from CFWebView: onLoad when a page starts, onLoadFinished when it finishes.
 */
package com.cashfree.pg.core.api.ui;

public interface WebViewCallback {

    void onLoad();

    void onLoadFinished();
}
