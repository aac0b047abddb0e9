/*
 * Base GLSurfaceView renderer for sphere images in a 2:1 layout. When the surface is created it
 * reads the GL texture size limit and the extension string to choose between full-resolution
 * upload as two half-width textures and a single downscaled texture. checkSphereImage reads the
 * camera tilt from XMP, falling back to EXIF, rejects images that are not exactly 2:1, and records
 * the width and the file. getTextureBitmap and createMultiTexture then build the bitmaps and
 * textures for the chosen mode, and changeTexture raises isTextureChange. The Context is held
 * weakly.
 */
package api.ricoh.sv_glcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import api.ricoh.sv_glcore.entity.Xmp;
import api.ricoh.sv_glcore.eventlistener.OnCreateThumbBitmapListener;
import api.ricoh.sv_glcore.util.ImageUtility;
import api.ricoh.sv_glcore.util.XMPUtil;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.ExifReader;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class SphereImageRenderer implements GLSurfaceView.Renderer {

    /** Border Width Size */
    final protected static  int    BORDER_WIDTH_SIZE_SINGLE_TEXTURE   =  2048;
    final protected static  int    BORDER_WIDTH_SIZE_MULTI_TEXTURE    =  4096;

    /** Current Sphere Image */
    protected File                    currentTextureFile = null;
    /**
     * Pixel width of the last accepted image, compared against the GL limit by isTextureReduction.
     */
    protected int                     viewOriginalWidth;
    protected double                  viewElevationAngle = 0;
    protected double                  viewHorizontalAngle  = 0;

    protected boolean                 isTextureChange    = false;
    protected boolean                 isMultiTexture     = true;
    /**
     * A one-element array used as the output slot of glGetIntegerv. It stays 0 until the surface
     * is created, so before that isTextureReduction is true for any image width.
     */
    protected int[]                   maxWidth           = new int[1];

    protected OnCreateThumbBitmapListener onCreateThumbBitmapListener = null;
    protected onCreateListener onCreateListener;

    protected WeakReference<Context> mWeakContext;

    /**
     * Returns null when no reference was set or the Context has been collected.
     */
    protected Context getContext() {
        if (mWeakContext == null) {
            return null;
        }
        return mWeakContext.get();
    }

    public SphereImageRenderer(Context context) {
        mWeakContext = new WeakReference<Context>(context);
    }

    @Override
    public void onSurfaceCreated(GL10 c, EGLConfig config) {
        onSurfaceCreated();
    }

    protected void onSurfaceCreated() {
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxWidth, 0);
        Log.i("THETA_LOG", "Max texture size is " + maxWidth[0]);
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // The two-texture mode needs a 4096 limit and GL_OES_texture_npot. Otherwise the image is
        // scaled to fit a single texture.
        if (maxWidth[0] < 4096 || extensions.indexOf("GL_OES_texture_npot") < 0) {
            // Reduction processing of the original image
            isMultiTexture = false;
            Log.i("THETA_LOG", "MultiTexture Texture is not support");
        }else{
            isMultiTexture = true;
            Log.i("THETA_LOG", "MultiTexture Texture is OK!");
        }
    }

    public void checkSphereImage(File file) throws DataFormatException{
        // Acquires the original image information
        this.viewElevationAngle = 0;
        this.viewHorizontalAngle = 0;

        try {
            Xmp xmp = new XMPUtil(file).getXmp();
            if (xmp != null) {
                // Camera angles from XMP, otherwise from EXIF
                this.viewElevationAngle = xmp.getPitchDegrees();
                this.viewHorizontalAngle = xmp.getRollDegrees();
            }else{
                OmniInfo omniInfo = new ExifReader(file).getOmniInfo();
                if(omniInfo != null){
                    Double elevationAngle = omniInfo.getElevationAngle();
                    Double horizontalAngle = omniInfo.getHorizontalAngle();

                    if(elevationAngle != null) {
                        this.viewElevationAngle   = elevationAngle.doubleValue();
                    }

                    if(horizontalAngle != null){
                        this.viewHorizontalAngle  = horizontalAngle.doubleValue();
                    }

                }
            }
        } catch (ExifReadException e) {

        } catch (IOException e) {

        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are read; no pixels are allocated.
        BitmapFactory.decodeFile(file.getPath(), options);
        // The ratio must equal 2.0 exactly. For example, 5376x2688 passes and 5376x2700 throws.
        if( (double)options.outWidth / options.outHeight != 2.0) {
            throw new DataFormatException();
        }

        viewOriginalWidth = options.outWidth;
        currentTextureFile = file;

    }

    protected Bitmap getTextureBitmap(String path, int orgWidth){
        Bitmap texture;
        if(isMultiTexture){
            texture = BitmapFactory.decodeFile(path, null);
        }else{
            // The original width and the GL limit are passed to ImageUtility for the resize.
            texture = ImageUtility.getResizedImage(path, orgWidth, maxWidth[0]);
        }
        return texture;
    }

    public void changeTexture(File file) throws IOException, DataFormatException{
        // The file is recorded before validation, so it stays current even if checkSphereImage
        // throws. On success it is set again to the same file.
        currentTextureFile = file;
        checkSphereImage(file);
        isTextureChange = true;
    }

    public boolean isTextureReduction(){
        if(viewOriginalWidth > maxWidth[0]){
            return true;
        }else{
            return false;
        }
    }

    public boolean isMultiTexture(){
        return isMultiTexture;
    }

    public interface onCreateListener {
        public void onCreate(boolean isSuccess);
    }

    public void setOnCreateListener(onCreateListener listener) {
        onCreateListener = listener;
    }

    protected Texture[] createMultiTexture(Bitmap texture){
        Texture[] textures = new Texture[2];
        // Splits the image into left and right halves of width/2 by the full height. For example,
        // 5376x2688 gives two 2688x2688 textures, on units 0 and 1. With an odd width the integer
        // division drops the last column.
        Bitmap halfBitmap1 = Bitmap.createBitmap(texture, 0, 0, texture.getWidth() / 2, texture.getHeight());
        Bitmap halfBitmap2 = Bitmap.createBitmap(texture, texture.getWidth() / 2, 0, texture.getWidth() / 2, texture.getHeight());
        textures[0] = new Texture(halfBitmap1, GLES20.GL_TEXTURE0);
        textures[1] = new Texture(halfBitmap2, GLES20.GL_TEXTURE1);
        // The halves are recycled right after the Texture objects are built and are not used
        // afterwards. The source bitmap is not recycled here, so the caller still owns it.
        halfBitmap1.recycle();
        halfBitmap2.recycle();
        return textures;
    }

    public File getCurrentTextureFile() {
        return currentTextureFile;
    }
}
