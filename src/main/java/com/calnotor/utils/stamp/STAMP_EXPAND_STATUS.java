/*
 * Three-value status that each ScaledStampInfo holds, starting at NOT_EXPANDED_YET.
 */
package com.calnotor.utils.stamp;

public enum STAMP_EXPAND_STATUS {
    NOT_EXPANDED_YET,
    WAIT_MERGE_TO_BACKGROUND,
    MERGED,
}
