/*
 * Polls the status service from an executor thread and reports one outcome on the main thread.
 * getSubsReconData sets the attempt budget from the injected UPI-app check. The task then calls
 * fetchStatus until the answer is no longer PENDING or the budget is spent. It posts the mapped
 * result and shuts the executor down, so a later call on the same instance, after the task ends,
 * is rejected by the executor.
 */
package com.cashfree.pg.core.hidden.dao;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.utils.CFLogger;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Asks the subscription status service, at the base address in the system property "cf.base.url",
 * for the status of a subscription: GET {base}subscriptions/{id} with the session id in the header
 * "x-payment-session-id", answered with {"subscription_id": ..., "status": ...}.
 */
public class SubsPaymentVerificationDAO {

    public interface PollingListener {

        void onComplete();

        void onFail();

        void onPending();
    }

    private static final String TAG = "SubsPaymentVerificationDAO";
    private static final String PENDING = "PENDING";
    private static final int MAX_ATTEMPTS = 3;
    private static final long ATTEMPT_INTERVAL_MS = 1000;

    private final ExecutorService executorService;
    private final BooleanSupplier isUpiAppInstalled;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SubsPaymentVerificationDAO(ExecutorService executorService, BooleanSupplier isUpiAppInstalled) {
        this.executorService = executorService;
        this.isUpiAppInstalled = isUpiAppInstalled;
    }

    /**
     * ACTIVE -> onComplete; PENDING is asked again a few times, then onPending; any other status ->
     * onFail. No answer, another HTTP code or an unreadable body counts as PENDING. With no UPI app
     * installed nothing on the phone can move the status, so it asks once. The listener is called on
     * the main thread.
     */
    public void getSubsReconData(CFSession cfSession, PollingListener listener) {
        // The supplier runs on the calling thread before the task is queued.
        int attempts = isUpiAppInstalled.getAsBoolean() ? MAX_ATTEMPTS : 1;
        executorService.execute(() -> {
            String status = fetchStatus(cfSession);
            // attempt counts the requests already made. With 3 attempts and PENDING every time,
            // the task asks at about 0 s, 1 s and 2 s and then stops; with 1 attempt the loop body
            // never runs.
            for (int attempt = 1; PENDING.equals(status) && attempt < attempts; attempt++) {
                try {
                    Thread.sleep(ATTEMPT_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the waiting and reports the status in hand, which the loop
                    // condition makes PENDING.
                    break;
                }
                status = fetchStatus(cfSession);
            }
            // Copied into an effectively final local so that the posted lambda can capture it.
            String result = status;
            mainHandler.post(() -> {
                if ("ACTIVE".equals(result)) {
                    listener.onComplete();
                } else if (PENDING.equals(result)) {
                    listener.onPending();
                } else {
                    listener.onFail();
                }
            });
            executorService.shutdown();
        });
    }

    private String fetchStatus(CFSession cfSession) {
        try {
            URL url = new URL(System.getProperty("cf.base.url", "") + "subscriptions/" + Uri.encode(cfSession.getOrderId()));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("x-payment-session-id", cfSession.getPaymentSessionID());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A non-200 answer, such as 404 for an id the service does not know, is not a
                // verdict and becomes PENDING.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return PENDING;
                }
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    // With "\\A" as the delimiter, next() returns the whole body. A body without
                    // "status" throws and ends in the catch as PENDING.
                    return new JSONObject(scanner.useDelimiter("\\A").next()).getString("status");
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            CFLogger.getInstance().logError(TAG, e.getMessage());
            return PENDING;
        }
    }
}
