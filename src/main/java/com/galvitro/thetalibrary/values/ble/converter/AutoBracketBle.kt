/*
 * Decodes an auto-bracket settings payload received over BLE into an AutoBracketObject. The first
 * byte gives the number of bracket entries, and fixed-size records follow. ThetaObject capability
 * checks decide which record layout applies: a full 9-byte record, a 9-byte record whose aperture
 * byte is ignored, or a 5-byte record with only ISO, shutter speed and color temperature. Each
 * field goes through its value type's getFromBle lookup, and the whole decode fails with null as
 * soon as one lookup finds no match.
 */
package com.galvitro.thetalibrary.values.ble.converter

import com.galvitro.thetalibrary.ThetaObject
import com.galvitro.thetalibrary.objects.AutoBracketObject
import com.galvitro.thetalibrary.objects.BracketParametersObject
import com.galvitro.thetalibrary.values.Aperture
import com.galvitro.thetalibrary.values.ColorTemperature
import com.galvitro.thetalibrary.values.ExposureCompensation
import com.galvitro.thetalibrary.values.ExposureProgram
import com.galvitro.thetalibrary.values.Iso
import com.galvitro.thetalibrary.values.ShutterSpeed
import com.galvitro.thetalibrary.values.WhiteBalance
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An object that converts from BLE value to AutoBracket Object.
 */
internal object AutoBracketBle {

    /**
     * Returns null if any field byte or short has no matching value, so a partly decoded list is
     * never returned. An array shorter than the header promises makes ByteBuffer throw
     * BufferUnderflowException rather than return null.
     */
    fun convert(autoBracketDataArray: ByteArray): AutoBracketObject? {
        var count: Byte
        val autoBrackets = arrayListOf<BracketParametersObject>()

        // Multi-byte fields are read least significant byte first, so the bytes 0x10 0x27 read as
        // the short 0x2710, which is 10000.
        val autoBracketByteBuffer = ByteBuffer.wrap(autoBracketDataArray).order(ByteOrder.LITTLE_ENDIAN)
        // The count is a signed byte. A value of 0x80 or above reads as negative, and then every
        // loop below runs zero times.
        count = autoBracketByteBuffer.get()
        when {
            // Branches are tested in order, so a camera that passes both capability checks uses
            // the full-parameter layout.
            ThetaObject.canUseBracketFullParameter() -> {
                // Each record is exposure program, aperture, shutter speed (1 byte each), ISO (2
                // bytes), exposure compensation, white balance (1 byte each), then color
                // temperature (2 bytes). For example, a count of 2 needs 1 + 2 × 9 = 19 bytes.
                for (i in 0 until count) {
                    // The Elvis return leaves the whole method, not just this iteration, so one
                    // unknown value discards every entry.
                    val exposureProgram = ExposureProgram.getFromBle(autoBracketByteBuffer.get())
                            ?: return null
                    val aperture = Aperture.getFromBle(autoBracketByteBuffer.get())
                            ?: return null
                    val shutterSpeed = ShutterSpeed.getFromBle(autoBracketByteBuffer.get())
                            ?: return null
                    val iso = Iso.getFromBle(autoBracketByteBuffer.short)
                            ?: return null
                    val exposureCompensation = ExposureCompensation.getFromBle(autoBracketByteBuffer.get())
                            ?: return null
                    val whiteBalance = WhiteBalance.getFromBle(autoBracketByteBuffer.get())
                            ?: return null
                    val colorTemperature = ColorTemperature.getFromBle(autoBracketByteBuffer.short)
                            ?: return null

                    autoBrackets.add(
                            BracketParametersObject(
                                    exposureProgram.value,
                                    aperture.value,
                                    shutterSpeed.value,
                                    iso.value,
                                    exposureCompensation.value,
                                    whiteBalance.value,
                                    colorTemperature.toInt()))
                }
            }
            ThetaObject.canSetV3ParamBracket() -> {
                // Same 9-byte record as the full layout. The aperture byte is still consumed so
                // that later fields stay at the right offsets, and the aperture is stored as null.
                for (i in 0 until count) {
                    val exposureProgram = ExposureProgram.getFromBle(autoBracketByteBuffer.get())
                                ?: return null
                    // The aperture byte is skipped on this model
                    autoBracketByteBuffer.get()
                    val shutterSpeed = ShutterSpeed.getFromBle(autoBracketByteBuffer.get())
                                ?: return null
                    val iso = Iso.getFromBle(autoBracketByteBuffer.short)
                                ?: return null
                    val exposureCompensation = ExposureCompensation.getFromBle(autoBracketByteBuffer.get())
                                ?: return null
                    val whiteBalance = WhiteBalance.getFromBle(autoBracketByteBuffer.get())
                                ?: return null
                    val colorTemperature = ColorTemperature.getFromBle(autoBracketByteBuffer.short)
                                ?: return null

                    autoBrackets.add(
                            BracketParametersObject(
                                    exposureProgram.value,
                                    null,
                                    shutterSpeed.value,
                                    iso.value,
                                    exposureCompensation.value,
                                    whiteBalance.value,
                                    colorTemperature.toInt()))
                }
            }
            else -> {
                // Records here are 5 bytes, and ISO comes first: ISO (2 bytes), shutter speed (1
                // byte), color temperature (2 bytes). For example, a count of 3 needs 1 + 3 × 5 =
                // 16 bytes.
                for (i in 0 until count) {
                    val iso = Iso.getFromBle(autoBracketByteBuffer.short)
                            ?: return null
                    val shutterSpeed = ShutterSpeed.getFromBle(autoBracketByteBuffer.get())
                            ?: return null
                    val colorTemperature = ColorTemperature.getFromBle(autoBracketByteBuffer.short)
                            ?: return null

                    // Exposure program, aperture, exposure compensation and white balance are not
                    // in this record, so they are passed as null.
                    autoBrackets.add(
                            BracketParametersObject(
                                    null,
                                    null,
                                    shutterSpeed.value,
                                    iso.value,
                                    null,
                                    null,
                                    colorTemperature.toInt()))
                }
            }
        }

        // The header byte is passed as read. When the loops finish, the list holds exactly that
        // many entries for any non-negative count.
        return AutoBracketObject(count, autoBrackets)
    }
}
