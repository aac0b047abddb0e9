/*
 * Decides whether a video export may run by matching the device model and SDK level against a
 * fixed list of entries, each of which caps the duration of large exports on its device.
 */
package com.pelvilia.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class ExporterBlackListUtil {
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 960;

    private class ExporterBlackListData {
        private String model;
        private int minSdkVersion;
        private int maxSdkVersion;
        private int maxDurationInMsec;

        public ExporterBlackListData(String model, int minSdkVersion, int maxSdkVersion, int maxDurationInMsec) {
            this.model = model;
            this.minSdkVersion = minSdkVersion;
            this.maxSdkVersion = maxSdkVersion;
            this.maxDurationInMsec = maxDurationInMsec;
        }
    }

    /**
     * Each entry covers one model name over an inclusive SDK range; the single entry here caps
     * matching devices at 1,200,000 ms.
     */
    private List<ExporterBlackListData> blackList =
        Arrays.asList(new ExporterBlackListData("Nexus 5", 19,19,1200000));

    /**
     * Check if export is available.
     *
     * @param devModelName device model name
     * @param sdkVersion sdk version
     * @param width video width
     * @param height video height
     * @param time unused
     * @param duration duration in milliseconds
     * @return if export is available, return true.
     */
    public boolean canExport(String devModelName, int sdkVersion, int width, int height, int time, int duration) {
        boolean canExport = true;
        Log.d("ExporterBlackListUtil", "current model is " + devModelName + " version: " + sdkVersion);
        for(ExporterBlackListData data : blackList){
            // Model names must match exactly, and devModelName must not be null. Example: on a
            // matching device, a 1920x1080 video of 1,500,000 ms fails because 1,500,000 >
            // 1,200,000, while a 1280x720 video of any length passes because its width is below
            // 1920.
            if(devModelName.equals(data.model) && data.minSdkVersion <= sdkVersion && sdkVersion <= data.maxSdkVersion) {
                if(width >= MAX_WIDTH && height >= MAX_HEIGHT && duration > data.maxDurationInMsec){
                    canExport = false;
                }
            }
        }
        return canExport;
    }

    /**
     * Returns the cap of the last matching entry, or 0 when the device matches none.
     */
    public int getMaxDurationInMsec(String devModelName, int sdkVersion){
        int maxDuration = 0;
        for(ExporterBlackListData data : blackList){
            if(devModelName.equals(data.model) && data.minSdkVersion <= sdkVersion && sdkVersion <=data.maxSdkVersion ) {
                maxDuration = data.maxDurationInMsec;
            }
        }
        return maxDuration;
    }
}
