/*
 * Each time the bottom sheet is shown, it checks the subscription status through
 * SubsPaymentVerificationDAO. It reports one outcome to the listener: onPVVerified with the
 * session's order id on ACTIVE, onPVFailed on any other final status, or onPVCancelled when the
 * user cancels. A pending result leaves the sheet open. The isShowing checks drop a result that
 * arrives after a cancel, so a cancelled sheet is never also reported as verified.
 */
package com.cashfree.pg.core.api.ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.SessionUtils;
import com.cashfree.pg.core.hidden.dao.SubsPaymentVerificationDAO;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.concurrent.Executors;

/**
 * Waits for a UPI collect request to be approved: as soon as it shows it polls the subscription
 * status; Cancel (or back) cancels it.
 */
public class PVSubscriptionBottomSheetDialog extends BottomSheetDialog {

    public interface PaymentVerificationListener {

        void onPVCancelled();

        void onPVFailed();

        void onPVVerified(@Nullable String orderId);
    }

    private final CFSession cfSession;
    private final CFTheme cfTheme;
    private final PaymentVerificationListener listener;

    public PVSubscriptionBottomSheetDialog(@NonNull Context context, PaymentInitiationData paymentInitiationData,
                                           CFSession cfSession, CFTheme cfTheme, PaymentVerificationListener listener) {
        super(context);
        this.cfSession = cfSession;
        this.cfTheme = cfTheme;
        this.listener = listener;
        // Polling starts on show rather than in onCreate, and every show starts a new poll.
        setOnShowListener(dialog -> startVerifyRecon());
        setOnCancelListener(dialog -> listener.onPVCancelled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_dialog_pv_subscription);
        View cancel = findViewById(R.id.cf_pv_cancel);
        if (cfTheme != null) {
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot read,
            // so a bad theme button colour fails here when the sheet is created.
            cancel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(cfTheme.getButtonBackgroundColor())));
        }
        cancel.setOnClickListener(v -> cancel());
    }

    /**
     * Polls the status once more. A result that comes after the sheet was closed is dropped; a
     * pending one leaves it open.
     */
    public void startVerifyRecon() {
        // Each call creates a new single-thread executor, which the DAO shuts down after its one
        // poll. It also passes the UPI-app check, which decides whether the DAO asks once or three
        // times.
        new SubsPaymentVerificationDAO(Executors.newSingleThreadExecutor(), () -> SessionUtils.isUpiAppInstalled(getContext()))
                .getSubsReconData(cfSession, new SubsPaymentVerificationDAO.PollingListener() {
                    @Override
                    public void onComplete() {
                        if (isShowing()) {
                            // Unlike cancel, dismiss does not fire the cancel listener, so only
                            // onPVVerified is heard here.
                            dismiss();
                            listener.onPVVerified(cfSession.getOrderId());
                        }
                    }

                    @Override
                    public void onFail() {
                        if (isShowing()) {
                            dismiss();
                            listener.onPVFailed();
                        }
                    }

                    @Override
                    public void onPending() {
                    }
                });
    }
}
