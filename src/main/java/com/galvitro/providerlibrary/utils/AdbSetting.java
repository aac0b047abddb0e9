/*
 * Turns the ADB-enabled setting, read through SettingsProvider on every call, into AdbStatus codes
 * returned as shorts. getAdbStatus reports only the current setting. getAdbStatusForConverted
 * combines a content's stored ADB tag with the current setting to pick one of four combined codes.
 */
package com.galvitro.providerlibrary.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvitro.providerlibrary.SettingsProvider;
import com.galvitro.providerlibrary.common.values.AdbStatus;

import timber.log.Timber;

public class AdbSetting {

    /**
     * Obtain ADB status
     *
     * @param context used to read the ADB setting
     * @return ADB status
     */
    public static short getAdbStatus(@NonNull Context context){
        boolean enable = SettingsProvider.getAdbEnabled(context);
        return (short)(enable ? AdbStatus.ADB_VALID.getValue() : AdbStatus.ADB_INVALID.getValue());
    }

    /**
     * Tag values of ADB_CONVERTED files are VALID/INVALID like the below table.
     *
     * - AdbStatus = INVALID, AdbStatus = INVALID(0x00): ADB_CONV_INVALID_INVALID
     * - AdbStatus = INVALID, AdbStatus = VALID(0x01).  : ADB_CONV_INVALID_VALID
     * - AdbStatus = VALID,   AdbStatus = INVALID(0x00): ADB_CONV_VALID_INVALID
     * - AdbStatus = VALID,   AdbStatus = VALID(0x01).  : ADB_CONV_VALID_VALID
     *
     * @param context used to read the ADB setting
     * @param adbStatus equivalent to ADB_CONVERTED Tag value of content
     * @return ADB status for ADB_CONVERTED
     */
    public static short getAdbStatusForConverted(@NonNull Context context, int adbStatus){
        boolean currentAdbEnabled = SettingsProvider.getAdbEnabled(context);

        // An unexpected tag is only logged; execution continues and the value is still mapped
        // below.
        if ((adbStatus != AdbStatus.ADB_INVALID.getValue()) && (adbStatus != AdbStatus.ADB_VALID.getValue())) {
            Timber.w("adbStatus Tag value is wrong : " + "%d", adbStatus);
        }

        // The tag is compared with the literal 0, which the table above gives as the INVALID
        // value; every other value takes the VALID branch, so a tag of 5 with ADB now enabled
        // yields ADB_CONV_VALID_VALID.
        return (short)(adbStatus == 0 ?
                     (currentAdbEnabled ? AdbStatus.ADB_CONV_INVALID_VALID.getValue():
                                          AdbStatus.ADB_CONV_INVALID_INVALID.getValue()) :
                     (currentAdbEnabled ? AdbStatus.ADB_CONV_VALID_VALID.getValue():
                                          AdbStatus.ADB_CONV_VALID_INVALID.getValue()));
    }
}
