/*
 * Starts the service only for its one restart action, ignoring every other broadcast.
 */
package com.zalnovia.monomono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of MainService's restart alarm: starts MainService again.
 */
public class MainServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means an intent with no action gives false instead of
        // throwing.
        if ("com.zalnovia.monomono.ACTION.RESTART.MainService".equals(intent.getAction())) {
            context.startService(new Intent(context, MainService.class));
        }
    }
}
