/*
 * Checked exception raised when no suitable H.264 codec can be created.
 */
package com.dorritix.dualfisheye.mp4;

public class MediaCodecNotFoundException extends Exception {
    public MediaCodecNotFoundException(String message) {
        super(message);
    }
}
