/*
 * Stand-in for the analytics service's StatService. Nothing is sent: each custom event is kept,
 * in order, in EVENTS as its id followed by its arguments.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StatService {
    public static final List<List<String>> EVENTS = Collections.synchronizedList(new ArrayList<List<String>>());

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        List<String> event = new ArrayList<String>();
        event.add(eventId);
        event.addAll(Arrays.asList(args));
        EVENTS.add(event);
    }
}
