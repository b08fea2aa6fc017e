/*
 * Payment modes; UPI_COLLECT is the only constant.
 */
package com.cashfree.pg.core.api.state;

public enum PaymentMode {
    UPI_COLLECT
}
