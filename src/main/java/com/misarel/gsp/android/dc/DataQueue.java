package com.misarel.gsp.android.dc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Events waiting to be sent, each a JSON string, in the order they were queued. Shared by the
 * threads that queue events and the sender threads.
 */
public class DataQueue {
    private final List<String> items = new ArrayList<String>();

    public synchronized void push(String data) {
        items.add(data);
    }

    /**
     * Takes every queued event out of the queue.
     */
    public synchronized List<String> popAll() {
        List<String> all = new ArrayList<String>(items);
        items.clear();
        return all;
    }

    @Override
    public synchronized DataQueue clone() {
        DataQueue copy = new DataQueue();
        copy.items.addAll(items);
        return copy;
    }

    /**
     * The JSON array of the queued strings, as GspDcAgent.init reads it back.
     */
    @Override
    public synchronized String toString() {
        return new JSONArray(items).toString();
    }
}
