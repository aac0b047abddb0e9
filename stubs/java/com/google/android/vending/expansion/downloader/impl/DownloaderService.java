// Stand-in for the Play expansion-file downloader library and its licensing check (not served on Maven Central).
// The licence server can't be reached from here: every licence request is refused, so a client that needs a
// download is told STATE_FAILED_UNLICENSED and nothing is fetched.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static Messenger serviceMessenger;
    private static Messenger clientMessenger;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** The service's end of the link, as a client reaches it once connected. */
    public static synchronized Messenger getServiceMessenger() {
        if (serviceMessenger == null) {
            serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                        clientMessenger = msg.replyTo;
                        // The licence check runs before any download and is refused.
                        notifyState(checkLicense());
                    } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD) {
                        notifyState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    }
                }
            });
        }
        return serviceMessenger;
    }

    private static int checkLicense() {
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private static void notifyState(int state) {
        if (clientMessenger == null) {
            return;
        }
        try {
            clientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getServiceMessenger().getBinder();
    }
}
