/*
 * Stand-in for the GSP payment module's channel list (billing service, not rebuilt).
 */
package com.misarel.gsp.android.payment.channel;

public class ChannelHive {
    public enum ChannelId {
        GOOGLEIAB, GASH
    }
}
