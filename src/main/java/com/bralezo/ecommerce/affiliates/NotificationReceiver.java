/*
 * Receives each alarm broadcast and shows its notification; a missing request code extra reads as
 * 0, giving the default text.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        int requestCode = intent.getIntExtra(Notification.REQUEST_CODE_INTENT_PARAM, 0);
        Notification.show(context, requestCode);
    }
}
