// Stand-in for the vendor platform's event delegation service ("semeventdelegator"): relays each
// system broadcast that matches a registered filter and names a listed package to the registered
// PendingIntent, with the package URI as its data.
package com.samsung.android.sepunion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class SemEventDelegationManager {
    private final Context context;

    public SemEventDelegationManager(Context context) {
        this.context = context;
    }

    public void registerPendingIntent(IntentFilter filter, PendingIntent pendingIntent, int flags, List<String> packages) {
        IntentFilter packageFilter = new IntentFilter(filter);
        // Package broadcasts carry a "package:" URI, which a filter without the scheme would miss.
        packageFilter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                Uri data = intent.getData();
                if (data == null || !packages.contains(data.getSchemeSpecificPart())) {
                    return;
                }
                try {
                    pendingIntent.send(receiverContext, 0, new Intent().setData(data));
                } catch (PendingIntent.CanceledException e) {
                    Log.w("SemEventDelegationManager", "relay cancelled: " + intent);
                }
            }
        }, packageFilter, Context.RECEIVER_EXPORTED);
    }
}
