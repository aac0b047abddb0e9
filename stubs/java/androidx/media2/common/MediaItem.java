// Stand-in for androidx.media2 MediaItem (not served on Maven Central).
package androidx.media2.common;

public class MediaItem {
}
