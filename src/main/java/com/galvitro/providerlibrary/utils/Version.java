/*
 * Reads the versionName of the installed package named by RECEPTOR and reshapes it into display
 * strings. Every public method goes through getVersion, which returns an empty string when that
 * package cannot be found. getVersionNumber produces a compact form; getVersionNumberForOLED
 * produces a zero-padded form.
 */
package com.galvitro.providerlibrary.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

public class Version {

    private static final String RECEPTOR = "com.galvitro";

    public static String getVersionName(@NonNull Context context) {
        return getVersion(context);
    }

    public static String getVersionNumber(@NonNull Context context) {
        String versionNumber = "";

        try {
            String versionName = getVersion(context);
            if(!versionName.isEmpty()){
                // Hyphens are removed before splitting on literal dots, so "1.2.3" becomes
                // ["1","2","3"] and is formatted as "1.23".
                String[] versions = versionName.replace("-", "").split(Pattern.quote("."), 0);
                // A name with fewer than three dot-separated parts leaves the result empty.
                if(versions.length>2){
                    versionNumber = String.format(Locale.ENGLISH, "%1d.%1d%1d",
                            Integer.parseInt(versions[0]), Integer.parseInt(versions[1]), Integer.parseInt(versions[2]));
                }
            }
        } catch (NumberFormatException e) {
            // A part that is not an integer also makes the method return the empty string.
            Timber.e(e);
        }
        return versionNumber;
    }

    public static String getVersionFullName(@NonNull Context context) {
        return String.format("RICOH THETA Z1 Ver %s", getVersionName(context));
    }

    public static String getVersionNumberForOLED(@NonNull Context context){
        String version = getVersion(context);
        String[] versionArry = version.replace("-", "").split(Pattern.quote("."), 0);
        // A name with fewer than three dot-separated parts leaves the result empty.
        if(versionArry.length<3){
            return "";
        }
        // Keeps only the first digit of the major and patch parts and at most two digits of the
        // minor part, zero-padded: "1.5.12" gives "1.05.1" and "2.10.3" gives "2.10.3".
        String versionNumber = String.format(Locale.ENGLISH, "%1d.%02d.%1d",
                Integer.parseInt(versionArry[0].substring(0,1)),
                Integer.parseInt(versionArry[1].length() >= 2 ? versionArry[1].substring(0,2) : versionArry[1].substring(0,1)),
                Integer.parseInt(versionArry[2].substring(0,1)));

        return versionNumber;
    }

    private static String getVersion(@NonNull Context context) {
        String version = "";
        try {
            // Flags 0 requests only the basic package info, which includes versionName.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(RECEPTOR, 0);
            Timber.d("versionName : %s", packageInfo.versionName);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        return version;
    }


}
