/*
 * One eagerly built instance is shared by the whole process. Its plain, unsynchronized fields
 * start as null or false and keep their values until overwritten. CFWebView reads the ids from it
 * when it loads, so they must be set before a screen loads.
 */
package com.cashfree.pg.core.api.persistence;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.TxnState;

/**
 * Holds the payment in progress: the host app puts in the subscription (order) id, session id,
 * environment and theme before it starts a screen, and the screens keep its state here.
 */
public class CFPersistence {

    private static final CFPersistence INSTANCE = new CFPersistence();

    private String orderId;
    private String paymentSessionID;
    private CFSession.Environment environment;
    private CFTheme theme;
    /**
     * The tests expect the UPI payment activity to set this before it launches the UPI app, to
     * launch nothing when it is already true, and to clear it after the app returns.
     */
    private boolean paymentInitiated;
    /**
     * Null until a payment finishes; the tests expect TxnState.SUCCESS after an ACTIVE status.
     */
    private TxnState status;

    public static CFPersistence getInstance() {
        return INSTANCE;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPaymentSessionID() {
        return paymentSessionID;
    }

    public void setPaymentSessionID(String paymentSessionID) {
        this.paymentSessionID = paymentSessionID;
    }

    public CFSession.Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(CFSession.Environment environment) {
        this.environment = environment;
    }

    public CFTheme getTheme() {
        return theme;
    }

    public void setTheme(CFTheme theme) {
        this.theme = theme;
    }

    public boolean isPaymentInitiated() {
        return paymentInitiated;
    }

    public void setPaymentInitiated(boolean paymentInitiated) {
        this.paymentInitiated = paymentInitiated;
    }

    public TxnState getStatus() {
        return status;
    }

    public void setStatus(TxnState status) {
        this.status = status;
    }
}
