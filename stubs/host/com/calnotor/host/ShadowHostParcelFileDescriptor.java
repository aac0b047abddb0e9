// Host stand-in (Robolectric) for the device's file descriptors (ParcelFileDescriptor): detachFd hands over the descriptor's int fd, which stays open for the native code that opens it as /proc/self/fd/N (Robolectric's own detachFd needs Android's FileDescriptor.getOwnerId$, which the JVM has not).
package com.calnotor.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Detached files: their new owner (native code) closes nothing, so the JVM must not close them when they are collected. */
    private static final List<Object> DETACHED = new ArrayList<>();

    /** The descriptor's number, handed over open: this object (and any it wraps) closes nothing any more. */
    @Implementation
    protected int detachFd() {
        int fd = getFd();
        synchronized (DETACHED) {
            DETACHED.add(ReflectionHelpers.getField(this, "file"));
        }
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        // as on a device, this object and the provider's one that it wraps count as closed, without a leak warning
        for (Object pfd = ReflectionHelpers.getField(this, "realObject"); pfd != null; pfd = ReflectionHelpers.getField(pfd, "mWrapped")) {
            ReflectionHelpers.setField(pfd, "mClosed", true);
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(pfd, "mGuard"), "close");
        }
        return fd;
    }
}
