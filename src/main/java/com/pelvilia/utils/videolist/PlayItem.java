/*
 * Holds one playlist entry's URI, full duration, frame size and optional quaternion table, and
 * reports the playable length left after optional start and end trim points.
 */
package com.pelvilia.utils.videolist;

import android.net.Uri;
import android.util.Size;

import com.jalnevo.util.Logger;
import com.bellatra.theta.util.QuaternionDataTable;

public class PlayItem {

    private final static Logger LOG = new Logger(PlayItem.class.getSimpleName());

    private final Uri uri;
    private final long duration;
    private final Size size;
    QuaternionDataTable quaternionDataTable;
    /**
     * A negative value means no trim point; both fields are package-visible so code in this
     * package can set them after construction.
     */
    long startPosition = -1;
    long endPosition = -1;

    public PlayItem(Uri uri, long duration, Size size, QuaternionDataTable quaternionDataTable) {
        this.uri = uri;
        this.duration = duration;
        this.size = size;
        this.quaternionDataTable = quaternionDataTable;
    }
    
    public Uri getUri() {
        return uri;
    }

    /**
     * With both trims set the result is endPosition minus startPosition: duration 10000, start
     * 2000, end 8000 gives 10000 - 2000 - 2000 = 6000.
     */
    public long getDuration() {
        long ret = duration;
        if (startPosition >= 0) {
            ret -= startPosition;
        }
        if (endPosition >= 0) {
            ret -= (duration - endPosition);
        }
        return ret;
    }

    public Size getSize() {
        return size;
    }

    public boolean is2D() {
        // Only frames exactly twice as wide as tall count as not 2D: 3840x1920 gives false,
        // 1920x1080 gives true.
        return (size.getWidth() != size.getHeight() * 2);
    }

    public boolean hasQuaternionTable() {
        if (quaternionDataTable != null) {
            return true;
        }
        return false;
    }

    public QuaternionDataTable getQuaternionDataTable() {
        return quaternionDataTable;
    }

}
