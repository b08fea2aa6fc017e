/*
 * Static checks used before a payment: whether an id is null or empty, and whether an installed
 * app handles a UPI payment intent.
 */
package com.cashfree.pg.core.api.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SessionUtils {

    private SessionUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        // A string of only whitespace counts as present.
        return value == null || value.isEmpty();
    }

    /**
     * True when an installed app resolves a upi://pay VIEW intent.
     */
    public static boolean isUpiAppInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
