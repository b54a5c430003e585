/*
 * Starts TextProcessingService under a wake lock that the support library holds until the service
 * calls completeWakefulIntent with the same intent.
 */
package de.galtafen.parserindexer.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class StartServiceReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent textProcessingService = new Intent(context, TextProcessingService.class);

        startWakefulService(context, textProcessingService);

    }
}
