/*
 * An immutable value that can only be built through valueOf. Because it is Serializable, it can be
 * stored as a whole.
 */
package com.misarel.android.notification;

import java.io.Serializable;

/**
 * One local notification of a type, due at when (ms since the epoch).
 */
public class BubbleNotification implements Serializable {
    private final int type;
    private final String title;
    private final String ticker;
    private final String content;
    private final long when;

    /**
     * A private constructor makes valueOf the only way to create an instance.
     */
    private BubbleNotification(int type, String title, String ticker, String content, long when) {
        this.type = type;
        this.title = title;
        this.ticker = ticker;
        this.content = content;
        this.when = when;
    }

    public static BubbleNotification valueOf(int type, String title, String ticker, String content, long when) {
        return new BubbleNotification(type, title, ticker, content, when);
    }

    /**
     * The due time in milliseconds since the epoch, which is used to tell when to show the
     * notification.
     */
    public long getWhen() {
        return when;
    }

    public String getTitle() {
        return title;
    }

    public String getTicker() {
        return ticker;
    }

    public String getContent() {
        return content;
    }
}
