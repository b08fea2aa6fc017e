/*
 * Shows the UPI collect payment-verification bottom sheet for a subscription and turns each of its
 * outcomes into one subscription callback. onCreate builds a session from the persisted
 * environment, payment session ID and order ID, reads the display mode from the launching intent's
 * extras, and opens the sheet only for payment verification. Intents delivered later can either
 * start a recon in the open sheet or close it with an error. The failure and verify paths both
 * clear the persisted payment-initiated flag and call finish().
 */
package com.cashfree.pg.core.api.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.dialog.PVSubscriptionBottomSheetDialog;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFLogger;
import com.cashfree.pg.core.api.utils.CFSubscriptionCallbackUtil;
import com.cashfree.pg.core.api.utils.CFSubscriptionResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.SessionUtils;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.utils.Constants.ModalMode;

import org.json.JSONObject;

/**
 * The activity passes itself to the sheet as its listener, so the sheet's cancel, fail and verify
 * events arrive in the three onPV methods below.
 */
public class CFSubsCoreModalActivity extends AppCompatActivity implements PVSubscriptionBottomSheetDialog.PaymentVerificationListener {

    private static final String TAG = "CFSubsCoreModalActivity";

    private PVSubscriptionBottomSheetDialog pvBottomSheetDialog;
    private final CFLogger cfLoggerService = CFLogger.getInstance();
    private final CFPersistence cfPersistence = CFPersistence.getInstance();

    private CFSession cfSession;
    private ModalMode mode;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is requested on every API level except 26, which keeps the orientation the
        // system gives it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_cf_core_modal);

        // The session is built first because the sheet is handed cfSession. If initSession fails,
        // the mode steps still run, but nothing opens because the activity is already finishing.
        initSession();

        initModeData();

        checkInvalidateMode();

        checkAndOpenMode(mode);
    }

    @Override
    public void onDestroy() {
        hidePVModal();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        checkAndUpdateCollectReconFlow(intent);
    }

    @Override
    public void onPVCancelled() {
        // Cancelling is reported through the failure callback with the cancelled response, not
        // through verify.
        AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_USER_CANCELLED_TRANSACTION);
        cfPersistence.setPaymentInitiated(false);
        CFSubscriptionCallbackUtil.sendOnFailure(CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
        finish();
    }

    @Override
    public void onPVFailed() {
        // A failed sheet is still reported through the verify path. The persisted order ID is used
        // because this callback carries none.
        onVerifyPayment(CFPersistence.getInstance().getOrderId());
    }

    @Override
    public void onPVVerified(@Nullable String orderId) {
        onVerifyPayment(orderId);
    }

    @Override
    public void onResume() {
        // If the sheet was created but is no longer showing when the activity resumes, the
        // activity closes rather than staying open without it.
        if (pvBottomSheetDialog != null && !pvBottomSheetDialog.isShowing()) {
            finish();
        }
        super.onResume();
    }

    private void checkAndOpenMode(ModalMode mode) {
        // initSession may already have reported and finished; then no sheet is opened.
        if (mode == ModalMode.PAYMENT_VERIFICATION && !isFinishing()) {
            openPaymentVerificationModal();
        }
    }

    private void checkInvalidateMode() {
        // mode is still null when the launching intent had no extras, and that also closes the
        // activity.
        if (mode == null || mode == ModalMode.UNKNOWN) {
            finish();
        }
    }

    private void hidePVModal() {
        if (pvBottomSheetDialog != null && pvBottomSheetDialog.isShowing()) {
            pvBottomSheetDialog.dismiss();
        }
    }

    private void initModeData() {
        Bundle bundle = null;
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            try {
                // For example, "PAYMENT_VERIFICATION" maps to that constant. A missing key gives
                // null, where valueOf throws NullPointerException, and unknown text throws
                // IllegalArgumentException. Both exceptions are caught and the mode becomes
                // UNKNOWN.
                String modalModeString = bundle.getString("mode");
                mode = ModalMode.valueOf(modalModeString);
            } catch (Exception exception) {
                mode = ModalMode.UNKNOWN;
                cfLoggerService.log(TAG, exception.getMessage());
            }
        }
    }

    private void initSession(){
        String orderId = CFPersistence.getInstance().getOrderId();
        // Without a persisted order ID there is nothing to build a session for, so the failure
        // callback is sent and cfSession stays null.
        if (SessionUtils.isNullOrEmpty(orderId)) {
            onFailure(CFUtil.getFailedResponse("SubscriptionId is not Present."));
            finish();
            return;
        }
        try {
            cfSession = new CFSession.CFSessionBuilder()
                    .setEnvironment(CFPersistence.getInstance().getEnvironment())
                    .setPaymentSessionID(CFPersistence.getInstance().getPaymentSessionID())
                    .setOrderId(orderId)
                    .build();
        } catch (CFInvalidArgumentException e) {
            CFLogger.getInstance().logError(TAG, "CfSession Builder error: "+e.getMessage());
            // If the builder rejects its arguments, the order is reported through the verify
            // callback instead of failure, and cfSession stays null.
            onVerifyPayment(orderId);
        }
    }

    private void onFailure(JSONObject error) {
        CFSubscriptionCallbackUtil.sendOnFailure(CFUtil.getResponseFromError(error));
        cfPersistence.setPaymentInitiated(false);
        finish();
    }

    private void onVerifyPayment(String subscriptionId){
        AnalyticsUtil.addEvent(UserEvents.SUBSCRIPTION_UPI_COLLECT_PAYMENT_VERIFY_SENT);
        CFSubscriptionResponse response = new CFSubscriptionResponse(subscriptionId);
        CFSubscriptionCallbackUtil.sendOnVerify(response);
        cfPersistence.setPaymentInitiated(false);
        finish();
    }

    private void openPaymentVerificationModal() {
        // Any earlier sheet is dismissed first, so at most one is on screen and the field always
        // holds the visible one.
        hidePVModal();
        pvBottomSheetDialog = new PVSubscriptionBottomSheetDialog(
                this,
                new PaymentInitiationData(PaymentMode.UPI_COLLECT),
                cfSession,
                CFPersistence.getInstance().getTheme(),
                this
        );
        pvBottomSheetDialog.show();
    }

    private void checkAndUpdateCollectReconFlow(Intent intent) {
        Bundle bundle = intent != null? intent.getExtras(): null;
        if (bundle == null) {return;}
        try {
            // A true "verify_collect" with an existing sheet only starts the recon and returns.
            // Without a sheet it falls through to the error check below.
            if (bundle.getBoolean("verify_collect", false)) {
                if (pvBottomSheetDialog != null) {
                    pvBottomSheetDialog.startVerifyRecon();
                    return;
                }
            }
            String data = bundle.getString("api_error_data");
            // Error data is acted on only while the sheet is showing. The field is nulled before
            // the failure callback, so onDestroy's hidePVModal finds nothing left to dismiss.
            if (data != null && pvBottomSheetDialog != null && pvBottomSheetDialog.isShowing()) {
                pvBottomSheetDialog.dismiss();
                pvBottomSheetDialog = null;
                // The extra is parsed as JSON here. Malformed text throws JSONException, which the
                // catch below logs.
                onFailure(new JSONObject(data));
            }
        } catch (Exception e) {
            cfLoggerService.log(TAG, e.getMessage());
        }
    }
}
