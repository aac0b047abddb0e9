// Stand-in for the Play expansion-file downloader library (not served on Maven Central): the client's end of the link.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
