/*
 * Modes for the modal screen; the tests pass the name as the "mode" extra.
 */
package com.cashfree.pg.core.hidden.utils;

public class Constants {

    public enum ModalMode {
        PAYMENT_VERIFICATION,
        UNKNOWN
    }
}
