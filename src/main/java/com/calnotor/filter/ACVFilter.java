package com.calnotor.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.util.ShaderUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Tone curve filter. The curves come from a Photoshop .acv file (big-endian shorts: version,
 * curve count, then per curve a point count and (output, input) pairs in 0..255). Curve 0 is the
 * composite (RGB) curve, curves 1 to 3 are red, green and blue. The curves are baked into a
 * 256x1 lookup texture that acv.fsh reads; doFilter applies the same table on the CPU.
 */
public class ACVFilter extends AbstractFilter {
    private static final String VSH_FILE = "default.vsh";
    private static final String FSH_FILE = "acv_filter.fsh";
    public static final String UNIFORM_TONE_CURVE_TEXTURE = "u_ToneCurveTexture";
    private static final int TONE_CURVE_TEXTURE_UNIT = GLES20.GL_TEXTURE3;
    private static final int TABLE_SIZE = 256;

    private String acvFile = null;
    private int[][] toneCurve = identityCurves();
    private ShaderProgram shaderProgram = null;
    private int toneCurveTextureUniformLocation = -1;
    private int toneCurveTextureId = 0;

    public String getAcvFile() {
        return acvFile;
    }

    /**
     * Loads the curves of the named file from the local shader folder.
     */
    public void setAcvFile(String acvFile) throws IOException {
        this.acvFile = acvFile;
        setFromCurveFileInputStream(GLESutil.openACVFile(acvFile));
    }

    /**
     * Reads the curves and closes the stream. On a read error the curves already held stay.
     */
    public void setFromCurveFileInputStream(InputStream input) throws IOException {
        try {
            toneCurve = readCurves(input);
        } finally {
            input.close();
        }
    }

    public void setToneCurveTextureUniformLocation(int location) {
        this.toneCurveTextureUniformLocation = location;
    }

    /**
     * The red, green and blue output of each of the 256 input levels, composite curve included.
     */
    int[][] getToneCurve() {
        return toneCurve;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onInitialized() {
        initTexture();
    }

    /**
     * Binds the lookup texture to its unit and hands the unit to the shader's sampler.
     */
    @Override
    public void onDraw() {
        if (toneCurveTextureId == 0) {
            initTexture();
        }
        GLES20.glActiveTexture(TONE_CURVE_TEXTURE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTextureId);
        if (toneCurveTextureUniformLocation >= 0) {
            GLES20.glUniform1i(toneCurveTextureUniformLocation, TONE_CURVE_TEXTURE_UNIT - GLES20.GL_TEXTURE0);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public ShaderProgram getShaderProgram() throws IOException, OpenGLException {
        if (shaderProgram == null) {
            shaderProgram = ShaderUtil.initialize(VSH_FILE, FSH_FILE);
            shaderProgram.enableUniformHandle(UNIFORM_TONE_CURVE_TEXTURE);
            toneCurveTextureUniformLocation = shaderProgram.getUniformHandle(UNIFORM_TONE_CURVE_TEXTURE);
        }
        return shaderProgram;
    }

    /**
     * Uploads the tone curve as a 256x1 RGBA texture (replacing one made before).
     */
    public void initTexture() {
        if (toneCurveTextureId == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            toneCurveTextureId = textures[0];
        }
        ByteBuffer data = ByteBuffer.allocateDirect(TABLE_SIZE * 4);
        for (int i = 0; i < TABLE_SIZE; i++) {
            data.put((byte) toneCurve[0][i]).put((byte) toneCurve[1][i]).put((byte) toneCurve[2][i]).put((byte) 0xff);
        }
        data.position(0);
        GLES20.glActiveTexture(TONE_CURVE_TEXTURE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, TABLE_SIZE, 1, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void destroy() {
        if (toneCurveTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{toneCurveTextureId}, 0);
            toneCurveTextureId = 0;
        }
        if (shaderProgram != null) {
            shaderProgram.exit();
            shaderProgram = null;
        }
    }

    /**
     * Applies the tone curve of assetsFileName, then the corrections (when given), to a copy of
     * srcBitmap. Returns null when the curve file can't be read or the run was cancelled.
     */
    public static Bitmap doFilter(Bitmap srcBitmap, String assetsFileName, ImageCorrectionItems imageCorrectionItems, FilterProgressListener listener) {
        mCancelDoFilterFlag = false;
        mProgressCount = 0;
        if (srcBitmap == null) {
            return null;
        }
        ACVFilter filter = new ACVFilter();
        try {
            filter.setAcvFile(assetsFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int[][] curve = filter.toneCurve;
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        Bitmap retBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width];
        for (int yy = 0; yy < height; yy++) {
            if (mCancelDoFilterFlag) {
                return null;
            }
            srcBitmap.getPixels(pixels, 0, width, 0, yy, width, 1);
            for (int xx = 0; xx < width; xx++) {
                int color = pixels[xx];
                color = (color & 0xff000000)
                        | (curve[0][(color >> 16) & 0xff] << 16)
                        | (curve[1][(color >> 8) & 0xff] << 8)
                        | curve[2][color & 0xff];
                if (imageCorrectionItems != null) {
                    color = nativeDoImageCorrection(color, imageCorrectionItems.getHighlight(), imageCorrectionItems.getShadow(),
                            imageCorrectionItems.getBrightness(), imageCorrectionItems.getContrast(),
                            imageCorrectionItems.getSaturation(), imageCorrectionItems.getExposure(),
                            imageCorrectionItems.getDrawTemperature());
                }
                pixels[xx] = color;
            }
            retBitmap.setPixels(pixels, 0, width, 0, yy, width, 1);
            if (listener != null) {
                synchronized (mSyncObject) {
                    mProgressCount++;
                    listener.onFilterProgress(height, mProgressCount);
                }
            }
        }
        return retBitmap;
    }

    private static int[][] identityCurves() {
        int[][] curves = new int[3][TABLE_SIZE];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < TABLE_SIZE; i++) {
                curves[c][i] = i;
            }
        }
        return curves;
    }

    /**
     * Returns per channel the composite curve applied after the channel's own curve.
     */
    static int[][] readCurves(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        in.readShort(); // version
        int count = in.readShort();
        if (count < 1) {
            throw new IOException("no curve in acv");
        }
        int[][] tables = new int[4][];
        for (int c = 0; c < count; c++) {
            int points = in.readShort();
            double[] xs = new double[points];
            double[] ys = new double[points];
            for (int p = 0; p < points; p++) {
                ys[p] = in.readShort();
                xs[p] = in.readShort();
            }
            if (c < 4) {
                tables[c] = spline(xs, ys);
            }
        }
        int[][] curves = new int[3][TABLE_SIZE];
        for (int ch = 0; ch < 3; ch++) {
            for (int i = 0; i < TABLE_SIZE; i++) {
                int v = tables[ch + 1] != null ? tables[ch + 1][i] : i;
                curves[ch][i] = tables[0][v];
            }
        }
        return curves;
    }

    /**
     * Natural cubic spline through the points, sampled at 0..255 and clamped; flat beyond the end
     * points. Fewer than two points give the identity.
     */
    static int[] spline(double[] xs, double[] ys) {
        int n = xs.length;
        int[] table = new int[TABLE_SIZE];
        if (n < 2) {
            for (int i = 0; i < TABLE_SIZE; i++) {
                table[i] = i;
            }
            return table;
        }
        double[] m = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (xs[i] - xs[i - 1]) / (xs[i + 1] - xs[i - 1]);
            double p = sig * m[i - 1] + 2.0;
            m[i] = (sig - 1.0) / p;
            u[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) - (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
            u[i] = (6.0 * u[i] / (xs[i + 1] - xs[i - 1]) - sig * u[i - 1]) / p;
        }
        m[n - 1] = 0.0;
        for (int k = n - 2; k >= 0; k--) {
            m[k] = m[k] * m[k + 1] + u[k];
        }
        for (int x = 0; x < TABLE_SIZE; x++) {
            double y;
            if (x <= xs[0]) {
                y = ys[0];
            } else if (x >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                int k = 0;
                while (x > xs[k + 1]) {
                    k++;
                }
                double h = xs[k + 1] - xs[k];
                double a = (xs[k + 1] - x) / h;
                double b = (x - xs[k]) / h;
                y = a * ys[k] + b * ys[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * (h * h) / 6.0;
            }
            table[x] = (int) Math.max(0, Math.min(255, Math.round(y)));
        }
        return table;
    }
}
