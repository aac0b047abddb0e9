/*
 * Decides whether a device is on a fixed list of models, each paired with an inclusive range of
 * SDK levels.
 */
package com.pelvilia.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class EnforcerUtil {
    /**
     * Each entry is a model name, matched exactly and case-sensitively, plus the lowest and
     * highest SDK levels it covers.
     */
    private List<EnforcerBlackListData> blackList = Arrays.asList(
            new EnforcerBlackListData("Nexus 5", 21, 22),
            new EnforcerBlackListData("SM-G9200", 21, 22),
            new EnforcerBlackListData("Nexus 6", 21, 22)
            );



    /**
     * True when any entry matches: ("Nexus 5", 22) gives true, while ("Nexus 5", 23) and ("nexus
     * 5", 22) give false. A null model throws, since equals is called on it.
     */
    public boolean needed(String currentModel, int version){
        Log.d("", "current model is " + currentModel  + " version: " + version);

        boolean needed = false;
        for(EnforcerBlackListData data : blackList){
            if(currentModel.equals(data.model)
                    && (data.minSdkVersion <= version && version <= data.maxSdkVersion)){
                needed = true;
            }
        }
        return needed;
    }


    private class EnforcerBlackListData{
        private String model;
        private int minSdkVersion;
        private int maxSdkVersion;

        public EnforcerBlackListData(String model, int minVersion, int maxVersion){
            this.model = model;
            minSdkVersion = minVersion;
            maxSdkVersion = maxVersion;
        }
    }

}
