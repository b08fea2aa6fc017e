/*
 * Checks each screen's outcome against the host callback and CFPersistence, with HTTP answers from
 * a new SubscriptionStatusStub for every test. setUp rewrites every CFPersistence value, the base
 * URL property and the callback, because these are process-wide. Each test then sets a stub
 * status, opens a screen, plays user or page actions and reads the outcome through await. The poll
 * tests drive SubsPaymentVerificationDAO directly to pin down the status rules without a screen.
 */
package com.cashfree.pg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.subscription.CFSubscriptionElementPaymentJSInterfaceImpl;
import com.cashfree.pg.core.api.ui.CFSubsCoreModalActivity;
import com.cashfree.pg.core.api.ui.CFSubsCoreUpiPaymentActivity;
import com.cashfree.pg.core.api.ui.CFWebView;
import com.cashfree.pg.core.api.ui.CashfreeSubscriptionVerificationActivity;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFSubscriptionCallbackUtil;
import com.cashfree.pg.core.api.utils.CFSubscriptionResponse;
import com.cashfree.pg.core.hidden.dao.SubsPaymentVerificationDAO;
import com.cashfree.pg.core.stubs.SubscriptionStatusStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreensTest {

    private static final String ID = "sub_42";
    private final CFPersistence persistence = CFPersistence.getInstance();
    private SubscriptionStatusStub gateway;
    private String received;

    @Before
    public void setUp() throws Exception {
        gateway = new SubscriptionStatusStub();
        System.setProperty("cf.base.url", gateway.getBaseUrl());
        persistence.setOrderId(ID);
        persistence.setPaymentSessionID("session_42");
        persistence.setEnvironment(CFSession.Environment.SANDBOX);
        persistence.setTheme(new CFTheme("#123456", "#FF0000", "#123456"));
        // Cleared so that no earlier value of these two fields decides an outcome;
        // upiPayment_alreadyInitiated_launchesNothing sets the flag to true.
        persistence.setPaymentInitiated(false);
        persistence.setStatus(null);
        CFSubscriptionCallbackUtil.setCallback(new CFSubscriptionCallbackUtil.CFSubscriptionCallback() {
            @Override
            public void onVerify(CFSubscriptionResponse response) {
                received = "verify " + response.getSubscriptionId();
            }

            @Override
            public void onFailure(CFErrorResponse error) {
                received = "failure " + error.getMessage();
            }
        });
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    private String await() throws InterruptedException {
        // Waits up to 200 rounds of 25 ms, about 5 s in all. Each round idles the main looper so
        // results posted from worker threads reach the callback; it returns null if nothing
        // arrives.
        for (int i = 0; i < 200 && received == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received;
    }

    // UPI app payment

    @Test
    public void upiPayment_appReturnsWithActiveStatus_verifiesAndStoresSuccess() throws Exception {
        gateway.setStatus(ID, "ACTIVE");
        Intent upiApp = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://mandate?pa=m@upi"));
        Activity activity = Robolectric.buildActivity(CFSubsCoreUpiPaymentActivity.class,
                new Intent().putExtra("upi_intent", upiApp)).setup().get();
        // The activity must start the UPI intent for a result and mark the payment initiated
        // before any answer, so the launch and the flag are checked first.
        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(upiApp.getData(), launched.getData());
        assertTrue(persistence.isPaymentInitiated());

        // Returning RESULT_OK while the stub answers ACTIVE should verify, store SUCCESS, clear
        // the flag and finish the activity.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, null);

        assertEquals("verify " + ID, await());
        assertEquals(TxnState.SUCCESS, persistence.getStatus());
        assertFalse(persistence.isPaymentInitiated());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upiPayment_alreadyInitiated_launchesNothing() {
        persistence.setPaymentInitiated(true);
        Activity activity = Robolectric.buildActivity(CFSubsCoreUpiPaymentActivity.class,
                new Intent().putExtra("upi_intent", new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")))).setup().get();
        // A payment that is already marked initiated must not open a second UPI app.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void upiPayment_noIntentOrNoApp_failsAndFinishes() {
        // Makes Robolectric refuse to start an activity that no installed app resolves, which
        // plays a phone without a UPI app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Three starts that must all fail the same way: no extra, an extra that is a string rather
        // than an Intent, and a valid intent that no app resolves.
        for (Intent start : new Intent[] {new Intent(), new Intent().putExtra("upi_intent", "upi://pay"),
                new Intent().putExtra("upi_intent", new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")))}) {
            received = null;
            Activity activity = Robolectric.buildActivity(CFSubsCoreUpiPaymentActivity.class, start).setup().get();
            assertEquals("failure UPI intent could not be launched.", received);
            assertTrue(activity.isFinishing());
        }
    }

    /** Polls ID; the user approves a pending subscription half a second after the first answer. */
    private String poll(String status, boolean upiAppInstalled) throws Exception {
        if (status != null) {
            gateway.setStatus(ID, status);
        }
        // The UPI-app check is a constant here, so upiAppInstalled alone chooses one attempt or
        // three.
        new SubsPaymentVerificationDAO(Executors.newSingleThreadExecutor(), () -> upiAppInstalled).getSubsReconData(
                new CFSession.CFSessionBuilder().setEnvironment(CFSession.Environment.SANDBOX)
                        .setPaymentSessionID("s").setOrderId(ID).build(),
                new SubsPaymentVerificationDAO.PollingListener() {
                    @Override
                    public void onComplete() {
                        received = "complete";
                    }

                    @Override
                    public void onFail() {
                        received = "fail";
                    }

                    @Override
                    public void onPending() {
                        received = "pending";
                    }
                });
        // The status flips to ACTIVE 500 ms after the poll starts. A single attempt has already
        // answered by then, while the second of three attempts, about 1 s in, sees ACTIVE.
        Thread.sleep(500);
        gateway.setStatus(ID, "ACTIVE");
        String outcome = await();
        // Cleared so that the next poll in statusRules starts from null.
        received = null;
        return outcome;
    }

    @Test
    public void statusRules() throws Exception {
        assertEquals("pending", poll(null, false)); // 404: the stand-in does not know the id yet
        assertEquals("complete", poll("ACTIVE", false));
        // Any status other than ACTIVE or PENDING fails at once.
        assertEquals("fail", poll("EXPIRED", false));
        // Without a UPI app, the only request answers PENDING, so the later ACTIVE is never seen.
        assertEquals("pending", poll("PENDING", false));
        // With a UPI app the budget is three, so the second request sees ACTIVE.
        assertEquals("complete", poll("PENDING", true));
    }

    @Test
    public void sessionBuilder_refusesMissingPart() {
        // The session id is left out, so build must throw before a session is created.
        assertThrows(CFInvalidArgumentException.class, () -> new CFSession.CFSessionBuilder()
                .setEnvironment(CFSession.Environment.PRODUCTION).setOrderId(ID).build());
    }

    // UPI collect verification sheet

    private ActivityController<CFSubsCoreModalActivity> openSheet(String mode) {
        // setup takes the activity through create, start and resume, so its launch work has run
        // before this returns.
        return Robolectric.buildActivity(CFSubsCoreModalActivity.class, new Intent().putExtra("mode", mode)).setup();
    }

    @Test
    public void collectSheet_activeStatus_verifiesOrderId() throws Exception {
        gateway.setStatus(ID, "ACTIVE");
        CFSubsCoreModalActivity activity = openSheet("PAYMENT_VERIFICATION").get();
        // The sheet's poll sees ACTIVE and should report verify with the stored order id, then
        // finish the activity.
        assertEquals("verify " + ID, await());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void collectSheet_pendingThenCancel_failsAsCancelled() throws Exception {
        gateway.setStatus(ID, "PENDING");
        openSheet("PAYMENT_VERIFICATION");
        // Lets the single poll answer PENDING and its result run; a pending answer must produce no
        // callback.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received);
        // Clicking Cancel on the still-open sheet should yield the cancelled failure message from
        // CFUtil.
        ShadowDialog.getLatestDialog().findViewById(R.id.cf_pv_cancel).performClick();
        assertEquals("failure payment has been cancelled", await());
    }

    @Test
    public void collectSheet_apiErrorWhileShowing_failsWithThatError() throws Exception {
        gateway.setStatus(ID, "PENDING");
        ActivityController<CFSubsCoreModalActivity> controller = openSheet("PAYMENT_VERIFICATION");
        // A new intent carrying "api_error_data" JSON while the sheet is showing should fail with
        // that JSON's message and finish.
        controller.newIntent(new Intent().putExtra("api_error_data", "{\"message\":\"collect request expired\"}"));
        assertEquals("failure collect request expired", await());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void collectSheet_unknownMode_finishes() {
        // An unrecognised mode string should finish the activity without a sheet.
        assertTrue(openSheet("SOMETHING_ELSE").get().isFinishing());
    }

    @Test
    public void collectSheet_noOrderId_failsWithoutCrash() throws Exception {
        // With no order id, the activity should fail before building a sheet: no dialog, and the
        // "SubscriptionId is not Present." message.
        persistence.setOrderId(null);
        CFSubsCoreModalActivity activity = openSheet("PAYMENT_VERIFICATION").get();
        assertEquals("failure SubscriptionId is not Present.", await());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    // subscription authentication page

    private CFSubscriptionElementPaymentJSInterfaceImpl bridge(Activity page) {
        // The verification activity registers the bridge under "Android", and the tests call it in
        // place of page JavaScript.
        return (CFSubscriptionElementPaymentJSInterfaceImpl)
                shadowOf((CFWebView) page.findViewById(R.id.cf_subscription_web_view)).getJavascriptInterface("Android");
    }

    @Test
    public void authPage_finalResponse_verifiesAndFinishes() throws Exception {
        Activity page = Robolectric.buildActivity(CashfreeSubscriptionVerificationActivity.class).setup().get();
        // The theme's navigation bar text colour "#FF0000" should reach the toolbar title as
        // Color.RED.
        assertEquals(Color.RED, ((TextView) page.findViewById(R.id.tv_toolbar_title)).getCurrentTextColor());
        bridge(page).onResponseReceived("{\"subscription_id\":\"" + ID + "\"}");
        assertEquals("verify " + ID, await());
        assertTrue(page.isFinishing());
    }

    @Test
    public void authPage_loadsPageAndHidesLoaderWhenFinished() {
        Activity page = Robolectric.buildActivity(CashfreeSubscriptionVerificationActivity.class).setup().get();
        CFWebView webView = page.findViewById(R.id.cf_subscription_web_view);
        View loader = page.findViewById(R.id.cf_subscription_loader);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The first load must use the stub's base URL and the ids set in setUp.
        assertEquals(gateway.getBaseUrl() + "subscriptions/" + ID + "/authenticate?payment_session_id=session_42", url);
        assertEquals(View.VISIBLE, loader.getVisibility());
        // Firing onPageFinished by hand plays the page finishing, after which the loader shown
        // during loading must hide.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, loader.getVisibility());
    }

    private String exitWithYes(String interimStatusJson) throws Exception {
        Activity page = Robolectric.buildActivity(CashfreeSubscriptionVerificationActivity.class).setup().get();
        if (interimStatusJson != null) {
            // An interim status is delivered but must not reach the host callback on its own.
            bridge(page).onSubscriptionStatus(interimStatusJson);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(received);
        }
        ((CashfreeSubscriptionVerificationActivity) page).getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back and the exit dialog's positive button have just been pressed; the outcome depends
        // on whether an interim status came first.
        String outcome = await();
        assertTrue(page.isFinishing());
        return outcome;
    }

    @Test
    public void authPage_exitDialog() throws Exception {
        // With no interim status, leaving counts as cancelled.
        assertEquals("failure payment has been cancelled", exitWithYes(null));
        received = null;
        // After an interim status that carries the id, leaving verifies that subscription instead.
        assertEquals("verify " + ID, exitWithYes("{\"subscription_id\":\"" + ID + "\"}"));
    }
}
