/*
 * Declares what a post-thumbnail maker provides: the current SightPosition, a start call that
 * takes an OnCreateThumbBitmapListener, and designateComposition. designateComposition returns a
 * File built from a context, a sight and a target image and may throw IOException. Fixed file-name
 * and side-length constants complete it.
 */
package api.ricoh.sv_glcore;

import android.content.Context;

import api.ricoh.sv_glcore.eventlistener.OnCreateThumbBitmapListener;

import java.io.File;
import java.io.IOException;

/**
 * 投稿用サムネイル作成インターフェースです。
 */
public interface ThumbnailMakerInterface {
    public static final int THUMB_FOR_POST_SIDE_LENGTH = 210; //サムネイル（投稿用）の辺の長さ

    public static final String TEMP_THUMB_FOR_POST_FILE_NAME = "tempThumbFile.jpg";

    public static final String DESIGNATED_COMPOSITION_FILE_NAME = "designatedCompositionfile.jpg";

    public SightPosition getSight();

    public void startCreateThumbForPost(OnCreateThumbBitmapListener listener);

    public File designateComposition(Context context, SightPosition sight, File targetImg) throws IOException;
}
