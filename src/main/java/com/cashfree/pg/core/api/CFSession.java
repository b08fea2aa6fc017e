/*
 * Holds the three values that a status check needs: environment, payment session id and order id.
 * Instances come only from CFSessionBuilder. Its build checks every value before the private
 * constructor copies them, so a built session never holds a null environment or a null or empty
 * id.
 */
package com.cashfree.pg.core.api;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.SessionUtils;

/**
 * The subscription that a screen verifies: its id (the order id), payment session id and environment.
 */
public class CFSession {

    public enum Environment {
        SANDBOX,
        PRODUCTION
    }

    private final Environment environment;
    private final String paymentSessionID;
    private final String orderId;

    private CFSession(CFSessionBuilder builder) {
        this.environment = builder.environment;
        this.paymentSessionID = builder.paymentSessionID;
        this.orderId = builder.orderId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getPaymentSessionID() {
        return paymentSessionID;
    }

    public String getOrderId() {
        return orderId;
    }

    public static class CFSessionBuilder {

        private Environment environment;
        private String paymentSessionID;
        private String orderId;

        public CFSessionBuilder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public CFSessionBuilder setPaymentSessionID(String paymentSessionID) {
            this.paymentSessionID = paymentSessionID;
            return this;
        }

        public CFSessionBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        /**
         * Checks run in a fixed order and throw on the first missing value. For example, a builder
         * with an environment and an order id but no session id fails with "paymentSessionID is
         * missing", and the order id is never examined.
         */
        public CFSession build() throws CFInvalidArgumentException {
            if (environment == null) {
                throw new CFInvalidArgumentException("environment is missing");
            }
            if (SessionUtils.isNullOrEmpty(paymentSessionID)) {
                throw new CFInvalidArgumentException("paymentSessionID is missing");
            }
            if (SessionUtils.isNullOrEmpty(orderId)) {
                throw new CFInvalidArgumentException("orderId is missing");
            }
            return new CFSession(this);
        }
    }
}
