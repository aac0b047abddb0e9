/*
 * Uploader contract that reports to an IUploadResponseHandler and whose cancel returns a Boolean.
 */
package com.pelvilia.youkuUploader;

import java.util.HashMap;

public interface IYoukuUploader {
    Boolean cancel();

    void upload(HashMap<String, String> options, HashMap<String, String> headers, IUploadResponseHandler uploadHandler);
};
