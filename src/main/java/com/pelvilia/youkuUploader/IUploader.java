/*
 * Uploader contract that takes option and header maps, reports through an Android Handler, and can
 * be cancelled.
 */
package com.pelvilia.youkuUploader;

import android.os.Handler;

import java.util.HashMap;

public interface IUploader {
    void cancel();

    public void upload(HashMap<String, String> options, HashMap<String, String> headers, Handler uploadHandler);
};
