/*
 * Lists share targets as localized labels, split into a video group and a non-video group by the
 * private flag, and resolves a picked label back to a target in the same group. A label only
 * resolves when getFromValue gets the same isVideo that getEntries used to build the list.
 */
package com.galvitro.thetalibrary.values

import android.content.Context
import com.galvitro.thetalibrary.R

/**
 * isVisibleInVideo true puts a constant only in the video list; false puts it only in the
 * non-video list.
 */
enum class Share(val stringId: Int, private val isVisibleInVideo: Boolean) {
    CURRENT_COMPOSITION(R.string.text_share_current_composition, false),
    NO_SSTTING_COMPOSITION(R.string.text_share_no_setting_composition, false),
    FACEBOOK(R.string.text_share_to_facebook, false),
    FACEBOOK_VIDEO(R.string.text_share_to_facebook, true),
    YOUTUBE(R.string.text_share_to_youtube, true),
    OTHER(R.string.text_share_to_other, true),

    ;

    companion object {
        /**
         * FACEBOOK and FACEBOOK_VIDEO share one label, so the isVideo check is what tells them
         * apart; the Facebook label with isVideo true gives FACEBOOK_VIDEO.
         */
        fun getFromValue(context: Context, value: String, isVideo: Boolean): Share? {
            values().forEach {
                if (context.getString(it.stringId) == value && it.isVisibleInVideo == isVideo) {
                    return it
                }
            }
            return null
        }

        fun getEntries(context: Context, isVideo: Boolean): Array<String> {
            val list = mutableListOf<String>()

            // Labels keep declaration order; with isVideo false the list is CURRENT_COMPOSITION,
            // NO_SSTTING_COMPOSITION, FACEBOOK.
            values().forEach {
                if (isVideo) {
                    if (it.isVisibleInVideo) {
                        list.add(context.getString(it.stringId))
                    }
                } else {
                    if (!it.isVisibleInVideo) {
                        list.add(context.getString(it.stringId))
                    }
                }
            }

            return list.toTypedArray()
        }
    }
}
