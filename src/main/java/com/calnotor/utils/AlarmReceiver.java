/*
 * On each alarm it passes the library's pending intent from the broadcast, together with
 * ObbDownloaderService as the service class, to startDownloadServiceIfRequired. The library
 * decides whether a download is still needed.
 */
package com.calnotor.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader library's alarm: restarts the expansion-file download service when it fires.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    (PendingIntent) intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT),
                    ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // Only printed, so the alarm ends without restarting anything.
            e.printStackTrace();
        }
    }
}
