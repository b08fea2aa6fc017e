/*
 * Immutable result that names the subscription; the JS bridge builds it from the page's
 * "subscription_id".
 */
package com.cashfree.pg.core.api.utils;

public class CFSubscriptionResponse {

    private final String subscriptionId;

    public CFSubscriptionResponse(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }
}
