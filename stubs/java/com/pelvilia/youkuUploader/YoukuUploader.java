// Stand-in for the YouKu upload SDK's uploader (an outside sign-in and upload service that can't be had): every upload is refused.
package com.pelvilia.youkuUploader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Keeps one instance per process. No upload service is reachable from here, so upload() reports
 * onStart, then onFailure with an error response, then onFinished, on the main thread.
 */
public class YoukuUploader implements IYoukuUploader {
    private static YoukuUploader sInstance;

    private final String mClientId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mCanceled = false;

    private YoukuUploader(String clientId, String clientSecret, Context context) {
        mClientId = clientId;
    }

    public static synchronized YoukuUploader getInstance(String clientId, String clientSecret, Context context) {
        if (sInstance == null || !String.valueOf(clientId).equals(sInstance.mClientId)) {
            sInstance = new YoukuUploader(clientId, clientSecret, context);
        }
        return sInstance;
    }

    @Override
    public Boolean cancel() {
        mCanceled = true;
        return Boolean.TRUE;
    }

    @Override
    public void upload(HashMap<String, String> options, HashMap<String, String> headers,
                       final IUploadResponseHandler uploadHandler) {
        mCanceled = false;
        mHandler.post(() -> {
            uploadHandler.onStart();
            JSONObject error = new JSONObject();
            try {
                JSONObject body = new JSONObject();
                body.put("code", 120010219);
                body.put("type", "ResourceUnavailable");
                body.put("description", "The upload service is not available");
                error.put("error", body);
            } catch (JSONException e) {
                // the fixed keys and values always fit
            }
            if (!mCanceled) {
                uploadHandler.onFailure(error);
            }
            uploadHandler.onFinished();
        });
    }
}
