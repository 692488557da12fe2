/*
 * Relays each received broadcast to ServiceMain as a foreground-service start. The intent keeps
 * the original action, so the service knows which time-related event fired.
 */
package net.zaldatec.encircle_calendar_neo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zaldatec.encircle_calendar_neo.service.ServiceMain;

public class ReceiverTimeChanged 
       extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent serviceMain = new Intent(context, ServiceMain.class);
        serviceMain.setAction(intent.getAction());
        context.startForegroundService(serviceMain);
    }

}
