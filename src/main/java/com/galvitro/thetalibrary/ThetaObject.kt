package com.galvitro.thetalibrary

import com.galvitro.thetalibrary.values.CaptureMode
import com.galvitro.thetalibrary.values.theta.ThetaModel

/**
 * The camera the app is connected to and what its model can do. No camera connection is made in
 * this app, so model stays null (every check answers false) until a connection sets it.
 */
object ThetaObject {
    var model: ThetaModel? = null
    /** Web API level of the connected camera: 1 (OSC v1) or 2. */
    var apiLevel: Int = 2
    /** True while the camera is reached over Bluetooth only, without Wi-Fi. */
    var connectedOnlyBle: Boolean = false

    fun isS(): Boolean = model == ThetaModel.THETA_S
    fun isSC(): Boolean = model == ThetaModel.THETA_SC
    fun isSC2(): Boolean = model == ThetaModel.THETA_SC2
    fun isSC2B(): Boolean = model == ThetaModel.THETA_SC2_B2B
    fun isV(): Boolean = model == ThetaModel.THETA_V
    fun isZ1(): Boolean = model == ThetaModel.THETA_Z1
    fun isOSC2(): Boolean = model != null && apiLevel == 2
    fun isConnectedOnlyBle(): Boolean = connectedOnlyBle

    /** High ISO (4000 to 6400) beyond the Z1: the V takes it for still images. */
    fun canHighIso(captureMode: CaptureMode?): Boolean = isV() && captureMode == CaptureMode.IMAGE
    fun canSetV3ParamBracket(): Boolean = isV()
    fun canUseBracket(): Boolean = isV() || isZ1()
    fun canUseBracketFullParameter(): Boolean = isZ1()
    fun canUseColorTemperatureOnImage(): Boolean = isV() || isZ1() || isSC2() || isSC2B()
    fun canUseColorTemperatureOnVideo(): Boolean = isV() || isZ1()
    fun canUseComposite(): Boolean = isV() || isZ1()
    fun canUseExtendedShutterSpeed(): Boolean = isV() || isZ1()
    fun canUseFilterRaw(): Boolean = false
    fun canUseGainMute(): Boolean = isV() || isZ1()
    fun canUseHdr(): Boolean = model != null
    fun canUseHHdr(): Boolean = isV() || isZ1() || isSC2() || isSC2B()
    fun canUseUnderwater(): Boolean = isV() || isZ1() || isSC2() || isSC2B()
}
