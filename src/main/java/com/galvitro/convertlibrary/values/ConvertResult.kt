package com.galvitro.convertlibrary.values

/** How a conversion (trim, stitch, export) ended. */
enum class ConvertResult {
    SUCCESS,
    ERROR,
    CANCELLED
}
