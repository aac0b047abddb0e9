/*
 * Callback for bitmap saves; SVImageRenderer.saveBitmap calls only onPostExecute, with status 0
 * and the edited bitmap or null.
 */
package api.ricoh.sv_glcore;

import android.graphics.Bitmap;

public interface SVSaveSphereBitmapListener {

    public void onPreExecute(String destFilePath);

    public void onProgressUpdate(Integer progress, String destFilePath);

    public void onPostExecute(Integer result, Bitmap bitmapSphereImage);

    public void cancel(Integer result, String destFilePath);

}
