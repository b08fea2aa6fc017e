/*
 * Checked exception that CFSessionBuilder.build throws when a required value is missing.
 */
package com.cashfree.pg.core.api.exception;

public class CFInvalidArgumentException extends Exception {

    public CFInvalidArgumentException(String message) {
        super(message);
    }
}
