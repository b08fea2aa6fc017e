/*
 * Launches a UPI app for a subscription payment, using the Intent passed in under the "upi_intent"
 * extra. When that app returns, the subscription's status is checked through a polling DAO. The
 * UPI app's own result is ignored, and only the poll chooses between the verify and failure
 * callbacks. The persisted payment-initiated flag is set once the launch succeeds and is cleared
 * by both onFailure and onVerify. While that flag is set, onCreate launches nothing, so a
 * recreated activity does not open the UPI app a second time.
 */
package com.cashfree.pg.core.api.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFLogger;
import com.cashfree.pg.core.api.utils.CFSubscriptionCallbackUtil;
import com.cashfree.pg.core.api.utils.CFSubscriptionResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.SessionUtils;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.dao.SubsPaymentVerificationDAO;

import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CFSubsCoreUpiPaymentActivity extends AppCompatActivity {

    private static final String TAG = "CFSubsCoreUpiPaymentActivity";
    private final CFPersistence cfPersistence = CFPersistence.getInstance();
    /**
     * The launcher is registered in a field initializer, because activity-result launchers must be
     * registered before the activity is started. The result object passed back is not read.
     */
    private final ActivityResultLauncher<Intent> upiIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> verifySubscriptionTransaction()
    );

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_cf_core_upi_payment);

        AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_UPI_INTENT_ACTIVITY_STARTED);

        Intent intent = getIntent();
        // If a payment is already marked as initiated, onCreate returns without launching again
        // and sends no callback.
        if (cfPersistence == null || cfPersistence.isPaymentInitiated()) {
            return;
        }
        // A missing extra, one that is not an Intent, or an intent no app handles ends in failure.
        if (intent == null || intent.getExtras() == null || !intent.hasExtra("upi_intent")) {
            onFailure(CFUtil.getFailedResponse("UPI intent could not be launched."));
            return;
        }

        AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_UPI_INTENT_LAUNCHING_UPI_APPLICATION);
        try {
            upiIntentLauncher.launch(intent.getParcelableExtra("upi_intent"));
            // The flag is set only after launch returns without throwing, so a failed launch
            // leaves it false.
            cfPersistence.setPaymentInitiated(true);
        } catch (Exception unused) {
            AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_UPI_INTENT_LAUNCHING_ACTIVITY_NOT_FOUND);
            onFailure(CFUtil.getFailedResponse("UPI intent could not be launched."));
        }
    }

    private boolean isUpiAppInstalled() {
        return SessionUtils.isUpiAppInstalled(getApplicationContext());
    }

    private void onFailure(JSONObject error) {
        CFErrorResponse errorResponse = CFUtil.getResponseFromError(error);
        AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_UPI_INTENT_PAYMENT_FAILURE, CFUtil.getMapFromCFErrorResponse(errorResponse));
        CFSubscriptionCallbackUtil.sendOnFailure(errorResponse);
        cfPersistence.setPaymentInitiated(false);
        finish();
    }

    private void onVerify(String subscriptionId){
        AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_UPI_INTENT_PAYMENT_VERIFY_PAYMENT_SENT);
        CFSubscriptionResponse subscriptionResponse = new CFSubscriptionResponse(subscriptionId);
        CFSubscriptionCallbackUtil.sendOnVerify(subscriptionResponse);
        cfPersistence.setPaymentInitiated(false);
        finish();
    }

    private void verifySubscriptionTransaction(){
        // The persisted order ID serves as the subscription ID for both the session and the
        // response sent back.
        String subscriptionId = CFPersistence.getInstance().getOrderId();
        try {
            CFSession cfSession = new CFSession.CFSessionBuilder()
                    .setEnvironment(CFPersistence.getInstance().getEnvironment())
                    .setPaymentSessionID(CFPersistence.getInstance().getPaymentSessionID())
                    .setOrderId(subscriptionId)
                    .build();

            // Each verification creates its own single-thread executor and hands the DAO this
            // activity's installed-UPI-app check.
            SubsPaymentVerificationDAO subsPaymentVerificationDAO = new SubsPaymentVerificationDAO(
                    Executors.newSingleThreadExecutor(),
                    this::isUpiAppInstalled
            );
            subsPaymentVerificationDAO.getSubsReconData(cfSession, new SubsPaymentVerificationDAO.PollingListener() {

                @Override
                public void onComplete() {
                    // Only a completed poll records SUCCESS before reporting verify. A pending
                    // poll reports verify without changing the stored status.
                    CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
                    onVerify(subscriptionId);
                }

                @Override
                public void onFail() {
                    // A failed poll is the only path here that sends the failure callback.
                    onFailure(CFUtil.getFailedResponse("Subscription Payment failed"));
                }


                @Override
                public void onPending() {
                    onVerify(subscriptionId);
                }
            });
        } catch (Exception exception) {
            CFLogger.getInstance().logError(TAG, exception.getMessage());
            // If building the session or starting the poll throws, the subscription is still
            // reported through verify rather than failure.
            onVerify(subscriptionId);
        }
    }
}
