/*
 * Defines the video bitrate setting, linking the camera's string value, its BLE byte and a label
 * resource to concrete bitrates for 4K and 2K video. The companion builds preference lists and
 * resolves stored or received values back to entries.
 */
package com.galvitro.thetalibrary.values

import android.content.Context

import com.galvitro.thetalibrary.R

enum class Bitrate(
    val value: String,
    val ble: Byte,
    private val bitrate4K: Int,
    private val bitrate2K: Int,
    val stringId: Int
) {
    AUTO("Auto", 0, 0, 0, 0),
    NORMAL("Normal", 1,  32000000, 8000000, R.string.preference_bitrate_low),
    FINE("Fine", 2, 56000000, 16000000, R.string.preference_bitrate_high);

    /**
     * FINE and NORMAL use their 4K rate only for MP4_3840_1920_264, and every other format gets
     * the 2K rate. For example, FINE gives 56000000 with that format and 16000000 otherwise, while
     * AUTO always gives 0.
     */
    fun toBitrate(videoFileFormat: VideoFileFormat): Int {
        when (this) {
            FINE, NORMAL -> {
                return if (videoFileFormat == VideoFileFormat.MP4_3840_1920_264) {
                    bitrate4K
                } else {
                    bitrate2K
                }
            }
            AUTO -> {
                return 0
            }
        }
    }

    companion object {
        fun getFromValue(value: String?): Bitrate? {
            for (value1 in values()) {
                if (value1.value == value) {
                    return value1
                }
            }
            return null
        }

        /**
         * A null byte matches no entry, so it returns null.
         */
        fun getFromBle(ble: Byte?): Bitrate? {
            for (value1 in values()) {
                if (ble != null && value1.ble == ble) {
                    return value1
                }
            }
            return null
        }

        /**
         * Skips AUTO, whose string id is 0, so only NORMAL and FINE labels are returned. The order
         * matches getEntryValues, which keeps label and value at the same index.
         */
        fun getEntries(context: Context): Array<String> {
            val list = mutableListOf<String>()
            values().forEach { bitrate ->
                if (bitrate != AUTO) {
                    list.add(context.getString(bitrate.stringId))
                }
            }
            return list.toTypedArray()
        }

        fun getEntryValues(): Array<String> {
            val list = mutableListOf<String>()

            values().forEach { bitrate ->
                if (bitrate != AUTO) {
                    list.add(bitrate.value)
                }
            }
            return list.toTypedArray()
        }
    }
}
