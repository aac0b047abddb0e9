package com.galvitro.spherelibrary.values

/**
 * Four layout patterns: full screen and two-pane, each with a VR variant.
 */
enum class SplitPattern {
    FullScreen,
    TwoPane,
    VRFullScreen,
    VRTwoPane,
}
