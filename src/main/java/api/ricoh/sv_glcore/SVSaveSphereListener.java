/*
 * Save callbacks that SaveSphereFileTask calls from its UI-thread hooks, each with the destination
 * path.
 */
package api.ricoh.sv_glcore;

public interface SVSaveSphereListener {

    public void onPreExecute(String destFilePath);

    public void onProgressUpdate(Integer progress, String destFilePath);

    public void onPostExecute(Integer result, String destFilePath);

    public void cancel(Integer result, String destFilePath);

}
