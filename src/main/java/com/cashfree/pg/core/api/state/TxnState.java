/*
 * Transaction outcomes stored in CFPersistence; only SUCCESS exists.
 */
package com.cashfree.pg.core.api.state;

public enum TxnState {
    SUCCESS
}
