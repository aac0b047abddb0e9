/*
 * Callbacks for one upload: start, percent progress, success or failure with a JSON payload, then
 * finish.
 */
package com.pelvilia.youkuUploader;

import org.json.JSONObject;

public interface IUploadResponseHandler {
    void onProgressUpdate(int currentPercent);

    void onSuccess(JSONObject response);

    void onFailure(JSONObject errorMessage);

    void onStart();

    void onFinished();};
