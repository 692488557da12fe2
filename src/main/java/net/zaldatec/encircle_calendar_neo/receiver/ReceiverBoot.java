/*
 * Grants another package read access to two content URIs, then starts ServiceMain as a foreground
 * service. The service intent carries the action of the broadcast that triggered the receiver, so
 * the service can tell which event woke it.
 */
package net.zaldatec.encircle_calendar_neo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.zaldatec.encircle_calendar_neo.service.ServiceMain;

public class ReceiverBoot 
       extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // On every broadcast, gives the package net.zaldatec.encircle_calendar read access to
        // both table URIs, then starts ServiceMain carrying this broadcast's action.
        context.grantUriPermission("net.zaldatec.encircle_calendar", Uri.parse("content://net.zaldatec.encircle_calendar_neo.APP_DATABASE/T_CIRCLE"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("net.zaldatec.encircle_calendar", Uri.parse("content://net.zaldatec.encircle_calendar_neo.APP_DATABASE/T_NOTIFICATION"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent serviceMain = new Intent(context, ServiceMain.class);
        serviceMain.setAction(intent.getAction());
        // Once started this way, the service must call startForeground within the platform's time
        // limit, or the system stops it.
        context.startForegroundService(serviceMain);
    }

}
