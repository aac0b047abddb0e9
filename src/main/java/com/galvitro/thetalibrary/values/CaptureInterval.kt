/*
 * Formats an interval in seconds as text built from minute and second unit strings.
 */
package com.galvitro.thetalibrary.values

import android.content.Context

import com.galvitro.thetalibrary.R

class CaptureInterval {
    companion object {
        private const val ZERO = 0
        private const val MINUTES = 60
        private const val MAX = 3600

        /**
         * 3600 is shown as 60 minutes, while other inputs first drop whole hours. For example,
         * 3700 gives m=1 and s=40, 90 gives 1 minute 30 seconds, 120 gives minutes only, and 0
         * gives "0" seconds.
         */
        fun getDisplay(context: Context, captureInterval: Int): String {
            val m: Int
            val s: Int
            if (captureInterval == MAX) {
                m = MINUTES
                s = ZERO
            } else {
                m = (captureInterval % MAX) / MINUTES
                s = captureInterval % MINUTES
            }

            return if (m == ZERO) {
                String.format("%d%s", s, context.getString(R.string.text_second))
            } else if (s == ZERO) {
                String.format("%d%s", m, context.getString(R.string.text_minute))
            } else {
                String.format(
                    "%d%s%d%s",
                    m,
                    context.getString(R.string.text_minute),
                    s,
                    context.getString(R.string.text_second)
                )
            }
        }
    }
}
