package com.melratia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Wrapper class for the various broadcasts that will arrive to this service
 */
public class MelraTiaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service runs with whatever environment the broadcast carried.
        Intent i = new Intent(context, MelraTiaService.class);
        
        // The broadcast must carry extras. Its "env" value is copied to the service unchanged.
        i.putExtra("env", intent.getExtras().getString("env"));
        
        Log.i("MINT", "Received broadcast - Starting service");
        
        context.startService(i);
        
    }

}
