/*
 * Immutable holder for the PaymentMode chosen for a payment.
 */
package com.cashfree.pg.core.api.ui;

import com.cashfree.pg.core.api.state.PaymentMode;

public class PaymentInitiationData {

    private final PaymentMode paymentMode;

    public PaymentInitiationData(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }
}
