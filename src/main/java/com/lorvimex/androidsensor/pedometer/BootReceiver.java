/*
 * Starts the pedometer service after the device boots, with hasboot=1 in the extras, so the
 * service marks the counter as reset and counts at rate 0 without broadcasting.
 */
package com.lorvimex.androidsensor.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        Intent serviceIntent = new Intent(context, PedometerService.class);
        serviceIntent.putExtra(Constants.DATA_KEY.HAS_BOOT, 1);

        // Same as PedometerController: from Android O a background start must be a foreground one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(serviceIntent);
        } else {
            context.startForegroundService(serviceIntent);
        }
    }
}
