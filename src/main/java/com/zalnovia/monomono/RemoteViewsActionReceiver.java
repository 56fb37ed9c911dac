/*
 * Hands every broadcast it receives, unchanged, to a single listener; whoever registers it is
 * expected to call setListener first, since intents arriving earlier are dropped.
 */
package com.zalnovia.monomono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteViewsActionReceiver extends BroadcastReceiver
{
    public interface RemoteViewsActionReceivedListener {
        void onRemoteViewsActionReceived(Intent intent);
    }

    /** Send action received event to this listener */
    private RemoteViewsActionReceivedListener mListener;

    /**
     * Replaces any earlier listener, because only one is held.
     */
    public void setListener(RemoteViewsActionReceivedListener listener){
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With no listener set, the intent is ignored.
        if (mListener != null)
        {
            mListener.onRemoteViewsActionReceived(intent);
        }
    }
};
