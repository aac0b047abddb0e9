// Host stand-in (Robolectric): the host's audio system has no primary output, so AudioManager.getProperty gives
// null for its frames per buffer and sample rate, which every device reports; this shadow reports a device's values.
package com.calnotor.host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 256;
    }

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }
}
