package com.elvalio.itelmobiledialer.dialer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The application: it starts the SIPProvider and registers with the credentials that the login
 * screen saved when that screen asks for it.
 */
public class ITelMobileDialerGUI extends Application {
    public static boolean firstLaunch = true;

    @Override
    public void onCreate() {
        super.onCreate();
        final SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        final SIPProvider provider = new SIPProvider(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("start_registration"))
                    provider.register(prefs.getString("username", ""), prefs.getString("password", ""));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }
}
