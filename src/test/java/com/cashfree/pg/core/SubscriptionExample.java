/*
 * Runs the three screens end to end under Robolectric against SubscriptionStatusStub, printing
 * what the host callback received after each one. Shared state is set first: the base URL
 * property, so every request reaches the stub, then the session values in CFPersistence, then the
 * callback that records into received. Each scenario sets the stub status before opening its
 * screen. print waits for the callback and clears received, so the next scenario starts empty.
 */
package com.cashfree.pg.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.subscription.CFSubscriptionElementPaymentJSInterfaceImpl;
import com.cashfree.pg.core.api.ui.CFSubsCoreModalActivity;
import com.cashfree.pg.core.api.ui.CFSubsCoreUpiPaymentActivity;
import com.cashfree.pg.core.api.ui.CashfreeSubscriptionVerificationActivity;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFSubscriptionCallbackUtil;
import com.cashfree.pg.core.api.utils.CFSubscriptionResponse;
import com.cashfree.pg.core.stubs.SubscriptionStatusStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host app's part: starts the status stand-in, puts the subscription into CFPersistence,
 * sets the callback, opens each screen, plays the user and the UPI app, and prints the callbacks.
 * Run it with: mvn -q test -Dtest=SubscriptionExample
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionExample {

    private String received;

    @Test
    public void run() throws Exception {
        // try-with-resources closes the stub after the last scenario, even if one of them throws.
        try (SubscriptionStatusStub gateway = new SubscriptionStatusStub()) {
            System.setProperty("cf.base.url", gateway.getBaseUrl());
            CFPersistence persistence = CFPersistence.getInstance();
            persistence.setOrderId("sub_1001");
            persistence.setPaymentSessionID("session_1001");
            persistence.setEnvironment(CFSession.Environment.SANDBOX);
            persistence.setTheme(new CFTheme("#6A3FD3", "#FFFFFF", "#6A3FD3"));
            CFSubscriptionCallbackUtil.setCallback(new CFSubscriptionCallbackUtil.CFSubscriptionCallback() {
                @Override
                public void onVerify(CFSubscriptionResponse response) {
                    received = "onVerify(" + response.getSubscriptionId() + ")";
                }

                @Override
                public void onFailure(CFErrorResponse error) {
                    received = "onFailure(" + error.getMessage() + ")";
                }
            });
            Context context = RuntimeEnvironment.getApplication();

            // 1. UPI app payment: the mandate is approved in the UPI app, which then returns.
            gateway.setStatus("sub_1001", "ACTIVE");
            Intent upiApp = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://mandate?pa=merchant@upi&am=499.00"));
            Activity upi = Robolectric.buildActivity(CFSubsCoreUpiPaymentActivity.class,
                    new Intent(context, CFSubsCoreUpiPaymentActivity.class).putExtra("upi_intent", upiApp)).setup().get();
            // Plays the UPI app returning RESULT_OK to the intent the activity launched. The stub
            // already answers ACTIVE, so the callback should report onVerify.
            shadowOf(upi).receiveResult(shadowOf(upi).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            print("UPI app payment", "ACTIVE");

            // 2. UPI collect verification sheet: the status is still pending, the user cancels.
            gateway.setStatus("sub_1001", "PENDING");
            Robolectric.buildActivity(CFSubsCoreModalActivity.class,
                    new Intent(context, CFSubsCoreModalActivity.class).putExtra("mode", "PAYMENT_VERIFICATION")).setup();
            // Gives the worker thread time to get its PENDING answer, then idles the main looper
            // so the posted result runs. A pending result leaves the sheet open for the click.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Cancel on the still-open sheet goes through the sheet's cancel listener; the tests
            // expect this to end in onFailure with the cancellation message.
            ShadowDialog.getLatestDialog().findViewById(R.id.cf_pv_cancel).performClick();
            print("UPI collect sheet", "PENDING, then Cancel");

            // 3. Authentication page: the page reports its final response through the "Android" bridge.
            Activity page = Robolectric.buildActivity(CashfreeSubscriptionVerificationActivity.class).setup().get();
            // The activity registers the bridge under the name "Android", so calling it directly
            // plays the page's JavaScript.
            CFSubscriptionElementPaymentJSInterfaceImpl bridge = (CFSubscriptionElementPaymentJSInterfaceImpl)
                    shadowOf((WebView) page.findViewById(R.id.cf_subscription_web_view)).getJavascriptInterface("Android");
            bridge.onResponseReceived("{\"subscription_id\":\"sub_1001\"}");
            print("Authentication page", "final response");
        }
    }

    private void print(String screen, String what) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about 10 s in all. Each round idles the main looper so
        // callbacks posted from worker threads run on this thread; a callback that never comes
        // prints null.
        for (int i = 0; i < 200 && received == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(screen + " (" + what + "): " + received);
        received = null;
    }
}
