package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.objects.FileFormatObject

import kotlinx.serialization.json.Json

/**
 * The image file format.
 *
 * @property type FileFormatType: type.
 * @property size String: size. (for example 5376x2688).
 * @property ble Byte?: value to use for ble.
 */
enum class ImageFileFormat(
    val type: FileFormatType,
    val width: Int,
    val height: Int,
    var ble: Byte? = null
) {
    /**
     * Image format: fine, 2048 * 1024.
     */
    JPEG_2048_1024(FileFormatType.IMAGE, 2048, 1024),

    /**
     * Image format: fine, 5376 * 2688.
     */
    JPEG_5376_2688(FileFormatType.IMAGE, 5376, 2688, 0),

    /**
     * Image format: fine, 6720 * 3360.
     */
    JPEG_6720_3360(FileFormatType.IMAGE, 6720, 3360, 6),

    /**
     * Image raw format: raw+, 6720 * 3360.
     */
    RAW_6720_3360(FileFormatType.RAW, 6720, 3360, 7);

    /**
     * Built as "widthxheight", e.g. JPEG_5376_2688 gives "5376x2688". getJsonFromSize parses this
     * same form back.
     */
    val size: String
        get() = "${width}x$height"

    companion object {
        /**
         * Get this instance from the FileFormat.
         *
         * @param fileFormat FileFormat: file format.
         * @return ImageFileFormat?: format. null if illegal format.
         */
        fun getFromValue(fileFormat: FileFormatObject): ImageFileFormat? {
            // All three of type, width and height must match. JPEG_6720_3360 and RAW_6720_3360
            // differ only by type.
            for (imageFileFormat in values()) {
                if (imageFileFormat.type.value == fileFormat.type &&
                    imageFileFormat.width == fileFormat.width &&
                    imageFileFormat.height == fileFormat.height
                ) {
                    return imageFileFormat
                }
            }
            return null
        }

        /**
         * Get this instance from the type and size.
         *
         * @param type String: format type. jpeg or raw.
         * @param width Int: width.
         * @param height Int: height.
         * @return ImageFileFormat?: specific instance. null if not found.
         */
        fun getFromValue(type: String, width: Int, height: Int): ImageFileFormat? {
            for (imageFileFormat in values()) {
                if (imageFileFormat.type.value == type &&
                    imageFileFormat.width == width &&
                    imageFileFormat.height == height
                ) {
                    return imageFileFormat
                }
            }
            return null
        }

        /**
         * Get format from Ble.
         *
         * @param ble Byte: ble.
         * @return ImageFileFormat?: format. null if illegal format value.
         */
        fun getFromBle(ble: Byte): ImageFileFormat? {
            // JPEG_2048_1024 has no ble code, so it is never returned here.
            for (imageFileFormat in values()) {
                imageFileFormat.ble?.let {
                    if (it == ble) {
                        return imageFileFormat
                    }
                }
            }
            return null
        }

        /**
         * Get entries for SettingActivity.
         *
         * @return Array<String>: entries.
         */
        fun getFileFormatTypeEntries(): Array<String> {
            // RAW comes first here and in getFileFormatTypeEntryValues, so labels and values line
            // up by index.
            return arrayOf(FileFormatType.RAW.display, FileFormatType.IMAGE.display)
        }

        /**
         * Get entry values for SettingActivity.
         *
         * @return Array<String>: values.
         */
        fun getFileFormatTypeEntryValues(): Array<String> {
            return arrayOf(FileFormatType.RAW.value, FileFormatType.IMAGE.value)
        }

        /**
         * Get size entries for SettingActivity.
         *
         * @return Array<String>: entries.
         */
        fun getSizeEntries(): Array<String> {
            val stringList = mutableListOf<String>()
            for (imageFileFormat in values()) {
                // Only the two smaller sizes are offered. getSizeEntryValues builds the same list,
                // so entries and values match.
                if (imageFileFormat == JPEG_2048_1024 || imageFileFormat == JPEG_5376_2688) {
                    stringList.add(imageFileFormat.size)
                }
            }
            return stringList.toTypedArray()
        }

        /**
         * Get size entry values for SettingActivity.
         *
         * @return Array<String>: values.
         */
        fun getSizeEntryValues(): Array<String> {
            val stringList = mutableListOf<String>()
            for (imageFileFormat in values()) {
                if (imageFileFormat == JPEG_2048_1024 || imageFileFormat == JPEG_5376_2688) {
                    stringList.add(imageFileFormat.size)
                }
            }
            return stringList.toTypedArray()
        }

        /**
         * Get image fine size.
         *
         * @return ImageFileFormat: instance.
         */
        fun fineSize(): ImageFileFormat {
            return JPEG_5376_2688
        }

        /**
         * Get image jpeg max size.
         *
         * @return ImageFileFormat: instance.
         */
        fun jpegSize(): ImageFileFormat {
            return JPEG_6720_3360
        }

        /**
         * Get type and size from ImageFileFormat.
         *
         * @param imageFileFormat ImageFileFormat: instance.
         * @return FileFormat: file format.
         */
        fun getFileFormat(imageFileFormat: ImageFileFormat): FileFormatObject =
            FileFormatObject(imageFileFormat.type.value, imageFileFormat.width, imageFileFormat.height, null)

        /**
         * Get json from the size.
         *
         * @param size String: size.
         * @return String?: json.
         */
        fun getJsonFromSize(size: String): String? {
            // "5376x2688" splits into ["5376", "2688"]. Input without an "x", or with non-numeric
            // parts, throws instead of returning null.
            val result = size.split("x")
            // Type is ignored and the first match in declaration order wins. So "6720x3360"
            // encodes JPEG_6720_3360, never RAW_6720_3360.
            for (imageFileFormat in values()) {
                if (imageFileFormat.width == result[0].toInt() && imageFileFormat.height == result[1].toInt()) {
                    // Encodes type, width and height, with null as the fourth field.
                    return Json.encodeToString(FileFormatObject.serializer(), getFileFormat(imageFileFormat))
                }
            }
            return null
        }
    }
}
