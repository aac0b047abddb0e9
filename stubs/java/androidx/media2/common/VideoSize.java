// Stand-in for androidx.media2 VideoSize (not served on Maven Central).
package androidx.media2.common;

public class VideoSize {
    private final int width;
    private final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
