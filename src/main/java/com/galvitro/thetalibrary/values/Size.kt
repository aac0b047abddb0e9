/*
 * Every size keeps a 2:1 ratio of width to height, such as 3840 by 1920.
 */
package com.galvitro.thetalibrary.values

/** Equirectangular video frame sizes. */
enum class Size(val width: Int, val height: Int) {
    FORMAT_7K(7680, 3840),
    FORMAT_5K(5760, 2880),
    FORMAT_4K(3840, 1920),
    FORMAT_2K(1920, 960)
}
