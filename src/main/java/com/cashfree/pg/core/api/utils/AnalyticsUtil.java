/*
 * Records user events by writing the event name and its parameters to the debug log through
 * CFLogger; nothing is sent anywhere else.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.hidden.analytics.UserEvents;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the analytics service: each event is logged through CFLogger.
 */
public class AnalyticsUtil {

    private static final String TAG = "AnalyticsUtil";

    public static void addEvent(UserEvents event) {
        addEvent(event, Collections.emptyMap());
    }

    public static void addEvent(UserEvents event, Map<String, String> params) {
        // Map.toString formats the params, so an event added without params logs its name followed
        // by "{}".
        CFLogger.getInstance().log(TAG, event.name() + " " + params);
    }
}
