/*
 * Serializable holder for a list of BubbleNotification objects. The list given to the constructor
 * or setter is stored by reference, not copied, so later changes to it show through
 * getNotificationList.
 */
package com.misarel.android.notification;

import java.io.Serializable;
import java.util.List;

public class BubbleNotificationCollection implements Serializable {
    public BubbleNotificationCollection(List<BubbleNotification> notificationList) {
        this.notificationList = notificationList;
    }

    public List<BubbleNotification> getNotificationList() {
        return notificationList;
    }

    public void setNotificationList(List<BubbleNotification> notificationList) {
        this.notificationList = notificationList;
    }

    List<BubbleNotification> notificationList;
}
