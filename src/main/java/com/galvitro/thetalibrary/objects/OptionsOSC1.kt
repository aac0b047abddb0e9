package com.galvitro.thetalibrary.objects

import kotlinx.serialization.Serializable

@Serializable
data class OptionsOSC1 (
        /**
         * Shooting mode.
         */
        var captureMode: String? = null,

        /**
         * Clarification of the values to be used for the captureMode
         */
        var captureModeSupport: List<String>? = null,

        /**
         * Exposure program.
         */
        var exposureProgram: Int? = null,

        /**
         * Clarification of the values to be used for the exposureProgram
         */
        var exposureProgramSupport: List<Int>? = null,

        /**
         * ISO sensitivity in manual exposure mode.
         */
        var iso: Int? = null,

        /**
         * Clarification of the values to be used for the iso.
         */
        var isoSupport: List<Int>? = null,

        /**
         * Shutter speed in manual exposure mode.
         */
        var shutterSpeed: Double? = null,

        /**
         * Clarification of the values to be used for the shutterSpeed
         */
        var shutterSpeedSupport: List<Float>? = null,

        /**
         * f number in manual exposure mode.
         */
        var aperture: Float? = null,

        /**
         * Clarification of the values to be used for the aperture
         */
        var apertureSupport: List<Float>? = null,

        /**
         * White balance.
         */
        var whiteBalance: String? = null,

        /**
         * Clarification of the values to be used for the whiteBalance
         */
        var whiteBalanceSupport: List<String>? = null,

        /**
         * Colour temperature.
         */
        var _colorTemperature: Int? = null,

        /**
         * Clarification of the values to be used for the _colorTemperature
         */
        var _colorTemperatureSupport: List<Int>? = null,

        /**
         * Exposure compensation value for auto exposure mode.
         */
        var exposureCompensation: Float? = null,

        /**
         * Clarification of the values to be used for the exposureCompensation
         */
        var exposureCompensationSupport: List<Float>? = null,

        /**
         * Image file format. See file format object.
         */
        var fileFormat: FileFormatObject? = null,

        /**
         * Clarification of the values to be used for the fileFormat
         */
        var fileFormatSupport: List<FileFormatObject>? = null,

        /**
         * Specifies duration of exposure delay, in seconds.
         */
        var exposureDelay: Int? = null,

        /**
         * Clarification of the values to be used for the exposureDelay
         */
        var exposureDelaySupport: List<Int>? = null,

        /**
         * Latest enabled exposure delay time.
         */
        var _latestEnabledExposureDelayTime: Int? = null,

        /**
         * Specifies interval shooting interval, in seconds.
         */
        var _captureInterval: Int? = null,

        /**
         * Clarification of the values to be used for the _captureInterval
         */
        var _captureIntervalSupport: CaptureIntervalObject? = null,

        /**
         * Specifies the number of shots in interval shooting.
         */
        var _captureNumber: Int? = null,

        /**
         * Clarification of the values to be used for the _captureNumber
         */
        var _captureNumberSupport: CaptureNumberObject? = null,

        /**
         * Specifies delay before the entry of sleep, in seconds.
         */
        var sleepDelay: Int? = null,

        /**
         * Clarification of the values to be used for the sleepDelay
         */
        var sleepDelaySupport: List<Int>? = null,

        /**
         * Specifies delay before the power is turned off, in seconds.
         */
        var offDelay: Int? = null,

        /**
         * Clarification of the values to be used for the offDelay
         */
        var offDelaySupport: List<Int>? = null,

        /**
         * Total storage space of the camera in byte.
         */
        var totalSpace: Long? = null,

        /**
         * Remaining storage space of the camera in byte.
         */
        var remainingSpace: Long? = null,

        /**
         * Possible remainder in photo shooting.
         */
        var remainingPictures: Int? = null,

        /**
         * Available video shooting time.
         */
        var _remainingVideos: Int? = null,

        /**
         * GPS information to be recorded with the captured photo. See gpsInfo object.
         */
        var gpsInfo: GpsInfoObject? = null,

        /**
         * Date-time and its time difference from UTC.
         */
        var dateTimeZone: String? = null,

        /**
         * HDR capture setting.
         */
        var hdr: String? = null,

        /**
         * Clarification of the values to be used for HDR
         */
        var hdrSupport: List<String>? = null,

        /**
         * Configuration of bracket shooting.
         */
        var exposureBracket: ExposureBracketObject? = null,

        /**
         * Clarification of the values to be used for the exposureBracket
         */
        var exposureBracketSupport: ExposureBracketObject? = null,

        /**
         * Use gyros of the Theta.
         */
        var gyro: Boolean? = null,

        /**
         * Is it possible to use gyros of the Theta?
         */
        var gyroSupport: Boolean? = null,

        /**
         * Use GPS to record location information.
         */
        var gps: Boolean? = null,

        /**
         * Is it possible to use GPS of the Theta?
         */
        var gpsSupport: Boolean? = null,

        /**
         * Image stabilization setting.
         */
        var imageStabilization: String? = null,

        /**
         * Clarification of the values to be used for the imageStabilization
         */
        var imageStabilizationSupport: List<String>? = null,

        /**
         * Volume for shutter sound.
         */
        var _shutterVolume: Int? = null,

        /**
         * Clarification of the values to be used for the _shutterVolume
         */
        var _shutterVolumeSupport: ShutterVolumeObject? = null,

        /**
         * Wi-Fi SSID.
         */
        var _ssid: String? = null,

        /**
         * Wi-Fi password.
         */
        var wifiPassword: String? = null,

        /**
         * Client API version.
         */
        var clientVersion: Int? = null,

        /**
         * Wi-Fi channel.
         */
        var _wlanChannel: Int? = null,

        /**
         * The option of effect function at shooting.
         */
        var _filter: String? = null,

        /**
         * Clarification of the values to be used for the _filter
         */
        var _filterSupport: List<String>? = null,

        /**
         * Recording time setting of the composite mode.
         */
        var _compositeShootingTime: Int? = null,

        /**
         * Clarification of the values to be used for the _compositeShootingTime.
         */
        var _compositeShootingTimeSupport: List<Int>? = null,

        /**
         * Recording interval setting of the composite mode.
         */
        var _compositeShootingOutputInterval: Int? = null,

        /**
         * Clarification of the values to be used for the _compositeShootingOutputInterval.
         */
        var _compositeShootingOutputIntervalSupport: List<Int>? = null,

        /**
         * HDMI video output resolution setting.
         */
        var _HDMIreso: List<String>? = null,

        /**
         * Configuration of auto bracketing.
         */
        var _autoBracket: AutoBracketObject? = null
): java.io.Serializable
