// Stand-in for the Play expansion-file downloader library (not served on Maven Central): what a client asks of the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestPauseDownload();

    void onClientUpdated(Messenger clientMessenger);
}
