// Stand-in for the YouKu upload SDK's YoukuUploader (upload service not available here): every upload fails as a connection error.
package com.pelvilia.youkuUploader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class YoukuUploader implements IYoukuUploader {

    private static YoukuUploader sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private YoukuUploader() {
    }

    public static synchronized YoukuUploader getInstance(String clientId, String clientSecret, Context context) {
        if (sInstance == null) {
            sInstance = new YoukuUploader();
        }
        return sInstance;
    }

    @Override
    public Boolean cancel() {
        return false;
    }

    @Override
    public void upload(HashMap<String, String> options, HashMap<String, String> headers, final IUploadResponseHandler uploadHandler) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadHandler.onStart();
                JSONObject error = new JSONObject();
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", 50002);
                    body.put("type", "ConnectionException");
                    body.put("description", "upload service not available");
                    error.put("error", body);
                } catch (JSONException e) {
                    // the keys and values above are valid
                }
                uploadHandler.onFailure(error);
                uploadHandler.onFinished();
            }
        });
    }
}
