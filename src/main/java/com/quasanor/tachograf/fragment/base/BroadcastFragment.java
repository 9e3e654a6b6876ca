/*
 * Routes local broadcasts into a subclass. initBroadcast wraps the abstract onReceive in one
 * receiver and registers it with the application's LocalBroadcastManager for four actions, and
 * onDestroyView unregisters it. The receiver field is assigned only in initBroadcast, so the
 * unregister step relies on that method having run first.
 */
package com.quasanor.tachograf.fragment.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.quasanor.tachograf.App;

public abstract class BroadcastFragment extends Fragment
{
    protected BroadcastReceiver broadcastReceiver;
    protected View view;
    protected Context context;

    protected abstract void onReceive(Context context, Intent intent);

    protected void initBroadcast()
    {
        // The inner method has the same name and parameters as the outer one, so the call is
        // qualified with BroadcastFragment.this; an unqualified call would re-enter the receiver
        // itself.
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                BroadcastFragment.this.onReceive(context, intent);
            }
        };

        // All four filters belong to the same receiver, so every action lands in one onReceive,
        // which must check intent.getAction() to tell them apart.
        LocalBroadcastManager receiverManager = App.getLocalBroadcastManager();
        receiverManager.registerReceiver(broadcastReceiver, new IntentFilter("com.quasanor.tachografTICK"));
        receiverManager.registerReceiver(broadcastReceiver, new IntentFilter("com.quasanor.tachografTIME13_MODE_ONLY"));
        receiverManager.registerReceiver(broadcastReceiver, new IntentFilter("com.quasanor.tachografBUTTON_DB_ANIMATE"));
        receiverManager.registerReceiver(broadcastReceiver, new IntentFilter("com.quasanor.tachografBUTTON_WB_ANIMATE"));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // One unregister call drops the receiver's registrations for all four filters.
        App.getLocalBroadcastManager().unregisterReceiver(broadcastReceiver);
    }
}
