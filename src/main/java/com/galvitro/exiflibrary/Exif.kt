/*
 * Reads EXIF metadata from a content Uri in two ways: through an ExifInterface for standard
 * attributes, and through its own walk over the TIFF structure that builds an ExifSegment of IFDs.
 * The constructor opens the file and moves a FileChannel to where the TIFF header starts. It then
 * calls parser, which reads the header first so its byte order is available. After that, parser
 * follows the primary, thumbnail, EXIF, maker note, receptor, interop and GPS pointers, each added
 * to exifPosition. The properties look up tags in the finished ExifSegment, and the get methods
 * query the ExifInterface. The companion runs the same IFD walk over an in-memory ByteBuffer,
 * where pointers are absolute buffer positions, and also offers a helper that turns the
 * orientation tag into a Matrix.
 */
package com.galvitro.exiflibrary

import android.content.Context
import android.graphics.Matrix
import android.location.Location
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.galvitro.exiflibrary.objects.ExifSegment
import com.galvitro.exiflibrary.objects.Ifd
import com.galvitro.exiflibrary.objects.IfdEntry
import com.galvitro.exiflibrary.objects.Segment
import com.galvitro.exiflibrary.objects.TiffHeader
import com.galvitro.exiflibrary.values.DataType
import com.galvitro.exiflibrary.values.IfdType
import com.galvitro.exiflibrary.values.Tag
import com.galvitro.thetalibrary.values.Bitrate
import com.galvitro.thetalibrary.values.Filter
import com.galvitro.thetalibrary.values.Preset
import com.galvitro.thetalibrary.values.TopBottomCorrection
import com.galvitro.thetalibrary.values.WhiteBalance
import timber.log.Timber
import java.io.FileInputStream
import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets

/**
 * isImage chooses where the TIFF header is looked for and whether a thumbnail IFD is read; offset
 * is used only when isImage is false.
 */
class Exif(context: Context, fileUri: Uri, private val isImage: Boolean, offset: Long = 0L) {

    companion object {
        private const val EXIF_HEADER = 12
        private const val MAKER_HEADER = 8
        private const val MAKER_ID_LEN = 8
        private const val TIFF_HEADER = 8
        private const val ENTRY_NUM = 2
        /**
         * Size of one IFD entry: TAG_ID_LEN + TAG_TYPE_LEN + TAG_NUM_LEN + TAG_VALUE_LEN = 2 + 2 +
         * 4 + 4 = 12 bytes.
         */
        private const val ENTRY = 12
        private const val TAG_LEN = 12
        private const val ENDIAN = 2
        /**
         * Largest value length kept inside the entry itself; longer values are read from the
         * offset stored in those same 4 bytes.
         */
        private const val ENTRY_VALUE = 4
        private const val NEXT_IFD_POINTER = 4

        private const val TAG_ID_LEN = 2
        private const val TAG_TYPE_LEN = 2
        private const val TAG_NUM_LEN = 4
        private const val TAG_VALUE_LEN = 4

        /**
         * Byte-order mark compared with the first two header bytes; any other pair, such as "II",
         * selects little-endian.
         */
        private const val MM = "MM"

        /**
         * Rotate Matrix
         *
         * @param context Context
         * @param fileUri fileUri
         * @return Matrix
         */
        fun getRotateMatrix(context: Context, fileUri: Uri): Matrix {
            // A new Matrix is the identity, so callers get it when the file cannot be opened, the
            // tag is missing or not a number, or the orientation matches no branch; exceptions
            // reaching the outer catch are logged, not thrown.
            val matrix = Matrix()
            try {
                context.contentResolver.openFileDescriptor(fileUri, "r")!!.use {
                    val exifInterface = ExifInterface(it.fileDescriptor)

                    val orientation: Int
                    try {
                        orientation =
                            Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)!!)
                    } catch (e: IOException) {
                        Timber.e(e)
                        return@use
                    }
                    // Maps each orientation to a rotation, a mirror or both, e.g.
                    // ORIENTATION_ROTATE_90 gives setRotate(90f) and ORIENTATION_ROTATE_270 gives
                    // setRotate(-90f).
                    when (orientation) {
                        ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_NORMAL -> matrix.setScale(
                            1.0f, 1.0f
                        )
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(
                            -1.0f, 1.0f
                        )
                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                            matrix.setRotate(180f)
                            // postScale applies the mirror after the rotation; a 180 degree turn
                            // followed by a horizontal flip equals scaling by (1, -1), a vertical
                            // flip.
                            matrix.postScale(-1.0f, 1.0f)
                        }
                        ExifInterface.ORIENTATION_TRANSPOSE -> {
                            matrix.setRotate(90f)
                            matrix.postScale(-1.0f, 1.0f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                        ExifInterface.ORIENTATION_TRANSVERSE -> {
                            matrix.setRotate(-90f)
                            matrix.postScale(-1.0f, 1.0f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            return matrix
        }

        /**
         * Walks a TIFF block held in memory: the header sets the buffer's byte order, then the
         * primary, EXIF, maker note, receptor and interop IFDs are parsed in that order. Pointers
         * are used as absolute buffer positions, so the buffer must start at the TIFF header. A
         * primary IFD without an EXIF pointer, or a maker note without a receptor pointer, throws
         * a NullPointerException from the !! lookups.
         */
        fun parserRmkn(byteBuffer: ByteBuffer): ExifSegment {
            val exifSegment = ExifSegment()

            // TIFF Header
            parserTiffHeader(byteBuffer)
            // IFD
            val primaryIfd = parserIfd(byteBuffer)
            // Primary IFD Segment
            exifSegment.addSegment(Segment(IfdType.PRIMARY, primaryIfd))

            // Exif IFD Pointer
            val exifPointer = primaryIfd.getTagValue(Tag.EXIF_POINTER)!!.getInt()
            if (exifPointer != 0) {
                // Example: an EXIF pointer of 26 moves the buffer to byte 26 of the TIFF block,
                // where the EXIF IFD's entry count is read.
                byteBuffer.position(exifPointer)
                var exifIfd = parserIfd(byteBuffer)
                // EXIF IFD Segment
                exifSegment.addSegment(Segment(IfdType.EXIF, exifIfd))

                // MAKER NOTE POINTER
                val makerPointer = exifIfd.getTagValue(Tag.MAKER_NOTE)
                if (makerPointer != null) {
                    // Starts the maker note's own IFD 8 bytes into its value, past the leading ID
                    // bytes, so the entry count is read from there.
                    makerPointer.position(8)
                    // Maker note values longer than 4 bytes are read from byteBuffer by absolute
                    // offset; parserMakerNote restores this position after each one.
                    byteBuffer.position(exifPointer)
                    var makerIfd = parserMakerNote(makerPointer, byteBuffer)
                    // MAKER NOTE
                    exifSegment.addSegment(Segment(IfdType.MAKER_NOTE, makerIfd))

                    // RECEPTOR POINTER
                    val receptorPointer =
                        makerIfd.getTagValue(Tag.RECEPTOR_POINTER)!!.getInt()
                    if (receptorPointer != 0) {
                        byteBuffer.position(receptorPointer)
                        val receptorIfd = parserIfd(byteBuffer)
                        // RECEPTOR NOTE
                        exifSegment.addSegment(Segment(IfdType.RECEPTOR, receptorIfd))
                    }
                }

                // INTEROP POINTER
                val interopPointer = exifIfd.getTagValue(Tag.INTEROP_POINTER)?.getInt() ?: 0
                if (interopPointer != 0) {
                    byteBuffer.position(interopPointer)
                    val interopIfd = parserIfd(byteBuffer)
                    // INTEROP NOTE
                    exifSegment.addSegment(Segment(IfdType.INTEROP, interopIfd))
                }
            }
            return exifSegment
        }


        /**
         * Same entry loop as parserIfd, except entries come from the maker note's value buffer.
         * Values longer than 4 bytes are fetched from exifBuffer at the stored offset, taken as an
         * absolute position in that buffer.
         */
        private fun parserMakerNote(
            byteBuffer: ByteBuffer,
            exifBuffer: ByteBuffer
        ): Ifd {

            val ifd = Ifd()

            val num = byteBuffer.short
            for (i in 1..num) {
                // Entry Position
                val position = byteBuffer.position().toLong()
                val byte = ByteArray(ENTRY)
                byteBuffer[byte]
                val entryByteBuffer = ByteBuffer.wrap(byte).order(byteBuffer.order())

                // Tag
                val tag = entryByteBuffer.short
                // TagType
                val tagType = DataType.getFromValue(entryByteBuffer.short)!!
                // Count
                val count = entryByteBuffer.int
                // Value
                var value: ByteArray
                var offset = 0
                // Chooses between the inline and offset layouts; e.g. if getLength reports 20
                // bytes, the entry's last 4 bytes are an offset and 20 bytes are read from there.
                val entryLength = tagType.getLength(count)
                if (entryLength <= ENTRY_VALUE) {
                    // 汎用型(データ長が4バイト以内)
                    value = ByteArray(ENTRY_VALUE)
                    entryByteBuffer[value]
                } else {
                    // ポインタ型(データ長が4バイトより長い場合)
                    offset = entryByteBuffer.int
                    val currentPos = exifBuffer.position()
                    exifBuffer.position(offset)

                    // Rejects lengths that went negative or exceed the whole buffer; a length that
                    // fits the limit but runs past it from the offset still fails with a
                    // BufferUnderflowException from the read.
                    if (entryLength < 0 || entryLength > exifBuffer.limit()) {
                        throw BufferUnderflowException()
                    }
                    value = ByteArray(entryLength)
                    exifBuffer[value]

                    // Restoring the position keeps each out-of-line read independent of the
                    // others.
                    exifBuffer.position(currentPos)
                }

                val entry = IfdEntry(
                    position, tag, tagType, count,
                    offset.toLong(), ByteBuffer.wrap(value).order(byteBuffer.order())
                )
                ifd.addEntry(entry)
            }

            // Next IFD Pointer
            val nextIfd = byteBuffer.int.toLong()
            ifd.nextIfdPointer = nextIfd

            return ifd

        }

        /**
         * Reads one IFD at the buffer's current position: a 2-byte count, that many 12-byte
         * entries, then a 4-byte next IFD pointer, leaving the buffer just past that pointer.
         * Values of 4 bytes or less are copied from the entry; longer ones are read from the same
         * buffer at the stored absolute offset.
         */
        private fun parserIfd(byteBuffer: ByteBuffer): Ifd {

            val ifd = Ifd()

            // The count is a signed Short; 0 or a negative count gives an empty 1..num range, so
            // no entries are read and the next 4 bytes are taken as the next IFD pointer.
            val num = byteBuffer.short
            for (i in 1..num) {
                // Entry Position
                val position = byteBuffer.position().toLong()
                val byte = ByteArray(ENTRY)
                byteBuffer[byte]
                // The entry copy inherits the buffer's order, which parserTiffHeader set, so tag,
                // type and count decode in the file's byte order.
                val entryByteBuffer = ByteBuffer.wrap(byte).order(byteBuffer.order())

                // Tag
                val tag = entryByteBuffer.short
                // TagType
                val tagType = DataType.getFromValue(entryByteBuffer.short)!!
                // Count
                val count = entryByteBuffer.int
                // Value
                var value: ByteArray
                var offset = 0
                val entryLength = tagType.getLength(count)
                if (entryLength <= ENTRY_VALUE) {
                    // 汎用型(データ長が4バイト以内)
                    value = ByteArray(ENTRY_VALUE)
                    entryByteBuffer[value]
                } else {
                    // ポインタ型(データ長が4バイトより長い場合)
                    offset = entryByteBuffer.int
                    val currentPos = byteBuffer.position()
                    // Example: an offset of 200 reads from byte 200, then currentPos returns the
                    // buffer to just after this entry.
                    byteBuffer.position(offset)

                    if (entryLength < 0 || entryLength > byteBuffer.limit()) {
                        throw BufferUnderflowException()
                    }
                    value = ByteArray(entryLength)
                    byteBuffer[value]

                    byteBuffer.position(currentPos)
                }

                val entry = IfdEntry(
                    position, tag, tagType, count,
                    offset.toLong(), ByteBuffer.wrap(value).order(byteBuffer.order())
                )
                ifd.addEntry(entry)
            }

            // Next IFD Pointer
            val nextIfd = byteBuffer.int.toLong()
            ifd.nextIfdPointer = nextIfd

            return ifd

        }

        /**
         * Reads the 8-byte header at the current position and switches the buffer to its byte
         * order; the identifier and the header's IFD pointer are read only to skip them, so the
         * first IFD is expected right after the header.
         */
        private fun parserTiffHeader(byteBuffer: ByteBuffer) {
            val endian = ByteArray(ENDIAN)
            byteBuffer[endian]

            byteBuffer.order(
                if (String(
                        endian,
                        StandardCharsets.UTF_8
                    ) == MM
                ) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
            )

            // TIFF identifier
            byteBuffer.short
            // Next IFD Pointer
            byteBuffer.int

        }
    }

    /**
     * Filled in init from an input stream; if openInputStream returns null it stays unset, and the
     * get methods then throw UninitializedPropertyAccessException.
     */
    private lateinit var exifInterface:ExifInterface
    /**
     * File position of the TIFF header; every IFD pointer and out-of-line offset read through the
     * channel is added to it.
     */
    private var exifPosition = 0L
    /**
     * Assigned in parser once the header is read; parserIfd and parserMakerNote read its
     * byteOrder, so they cannot run before that.
     */
    private lateinit var exifSegment: ExifSegment

    init {

        // The Uri is opened twice: once as a stream for ExifInterface and once as a file
        // descriptor for the channel walk.
        context.contentResolver.openInputStream(fileUri)?.use { inputStream ->
            exifInterface = ExifInterface(inputStream)
        }

        // !! makes a null descriptor throw from the constructor; parse errors also propagate,
        // since nothing here catches them.
        context.contentResolver.openFileDescriptor(fileUri, "r")!!.use { fileDescriptor ->
            FileInputStream(fileDescriptor.fileDescriptor).use {
                it.channel.use { fileChannel ->
                    if(isImage) {
                        // For images the TIFF header is taken to begin EXIF_HEADER bytes into the
                        // file; for other files the caller's offset gives that position.
                        fileChannel.position(EXIF_HEADER.toLong())
                        exifPosition = EXIF_HEADER.toLong()
                    }else {
                        fileChannel.position(offset)
                        exifPosition = offset
                    }
                    parser(fileChannel)
                }
            }
        }

    }


    /**
     * The steps run in a fixed order: the header must be parsed first because it creates
     * exifSegment and its byte order. Each nested IFD is reached by seeking to exifPosition plus
     * its pointer, e.g. exifPosition 12 and an EXIF pointer of 26 seek to 38.
     */
    private fun parser(fileChannel: FileChannel) {
        Timber.i("parser fileChan")
        // TIFF Header
        val tiffHeader = parserTiffHeader(fileChannel)
        exifSegment = ExifSegment(tiffHeader)

        // IFD
        val primaryIfd = parserIfd(exifPosition, fileChannel)
        // Primary IFD Segment
        exifSegment.addSegment(Segment(IfdType.PRIMARY, primaryIfd))

        if (isImage) {
            // Thumbnail IFD
            fileChannel.position(primaryIfd.nextIfdPointer)
            val thumbnailIfd = parserIfd(exifPosition, fileChannel)
            exifSegment.addSegment(Segment(IfdType.THUMBNAIL, thumbnailIfd))
        }

        // EXIF IFD POINTER
        val exifPointer = primaryIfd.getTagValue(Tag.EXIF_POINTER)?.getInt()
        // A missing EXIF pointer and a zero pointer both skip the EXIF, maker note, receptor and
        // interop IFDs.
        if(exifPointer != null) {
            if(exifPointer != 0) {
                fileChannel.position(exifPosition+exifPointer)
                val exifIfd = parserIfd(exifPosition, fileChannel)
                // EXIF IFD Segment
                exifSegment.addSegment(Segment(IfdType.EXIF, exifIfd))

                // MAKER NOTE POINTER
                val makerPointer = exifIfd.getTagValue(Tag.MAKER_NOTE)
                if (makerPointer != null) {
                    // The channel is set to exifPosition so parserMakerNote can add the maker
                    // note's stored offsets to it.
                    fileChannel.position(exifPosition)
                    val makerIfd = parserMakerNote(makerPointer, fileChannel)
                    // MAKER NOTE
                    exifSegment.addSegment(Segment(IfdType.MAKER_NOTE, makerIfd))

                    // RECEPTOR POINTER
                    val receptorPointer = makerIfd.getTagValue(Tag.RECEPTOR_POINTER)?.getInt()
                    if(receptorPointer != null) {
                        if (receptorPointer != 0) {
                            fileChannel.position(exifPosition + receptorPointer)
                            val receptorIfd = parserIfd(exifPosition, fileChannel)
                            // RECEPTOR NOTE
                            exifSegment.addSegment(Segment(IfdType.RECEPTOR, receptorIfd))
                        }
                    }
                }

                // INTEROP POINTER
                val interopPointer = exifIfd.getTagValue(Tag.INTEROP_POINTER)?.getInt()
                if(interopPointer != null) {
                    if (interopPointer != 0) {
                        fileChannel.position(exifPosition+interopPointer)
                        val interopIfd = parserIfd(exifPosition, fileChannel)
                        // INTEROP NOTE
                        exifSegment.addSegment(Segment(IfdType.INTEROP, interopIfd))
                    }
                }
            }
        }

        // GPS POINTER
        val gpsPointer = primaryIfd.getTagValue(Tag.GPS_POINTER)
        // Only the tag's presence is checked here; its value is added to exifPosition as it
        // stands.
        if(gpsPointer != null) {
            fileChannel.position(exifPosition+gpsPointer.getInt())
            val gpsIfd = parserIfd(exifPosition, fileChannel)
            // GPS IFD Segment
            exifSegment.addSegment(Segment(IfdType.GPS, gpsIfd))
        }
    }


    /**
     * Channel version of the IFD reader: the count, entries and next pointer are read from the
     * channel's current position in exifSegment's byte order. offset is the base added to stored
     * value offsets and to a nonzero next IFD pointer, which turns them into file positions. After
     * the call the channel sits just past the next IFD pointer.
     */
    private fun parserIfd(offset: Long, fileChannel: FileChannel): Ifd {
        val ifd = Ifd()

        val byteNum = ByteBuffer.allocate(ENTRY_NUM)
        fileChannel.read(byteNum)
        // Rewinds the buffer after the read so the count is decoded from its first byte.
        byteNum.position(0)
        byteNum.order(exifSegment.byteOrder)

        val num = byteNum.short
        for (i in 1..num) {
            val byteEntry = ByteBuffer.allocate(ENTRY)

            // Entry Position
            val position = fileChannel.position()
            fileChannel.read(byteEntry)
            byteEntry.position(0)
            byteEntry.order(exifSegment.byteOrder)

            // Tag
            val tag = byteEntry.short
            // TagType
            val tagType = DataType.getFromValue(byteEntry.short)!!
            // Count
            val count = byteEntry.int
            val entry = IfdEntry(position, tag, tagType, count)

            val entryLength = entry.type.getLength(entry.count)

            if (entryLength <= ENTRY_VALUE) {
                // 汎用型(データ長が4バイト以内)
                val value = ByteArray(ENTRY_VALUE)
                byteEntry[value]
                entry.value = ByteBuffer.wrap(value).order(exifSegment.byteOrder)
            } else {
                // ポインタ型(データ長が4バイトより長い場合)
                entry.offset = offset + byteEntry.int.toLong()

                val currentPos = fileChannel.position()
                fileChannel.position(entry.offset!!)
                // Rejects negative or larger-than-file lengths with an IOException before
                // allocating.
                if (entryLength < 0 || entryLength > fileChannel.size()) {
                    throw IOException("Invalid entry length: $entryLength")
                }
                val byte = ByteBuffer.allocate(entryLength)
                fileChannel.read(byte)
                byte.order(exifSegment.byteOrder)
                entry.value = byte
                // Returns to just past this entry so the next entry is read in sequence.
                fileChannel.position(currentPos)
            }
            ifd.addEntry(entry)
        }

        // Next IFD Pointer
        val byteNextIfd = ByteBuffer.allocate(NEXT_IFD_POINTER)
        fileChannel.read(byteNextIfd)
        byteNextIfd.position(0)
        byteNextIfd.order(exifSegment.byteOrder)
        val nextIfd = byteNextIfd.int
        // Zero stays zero, the TIFF marker for no further IFD; otherwise, e.g. 300 with offset 12
        // becomes 312, which parser seeks to directly for the thumbnail.
        if (nextIfd == 0) {
            ifd.nextIfdPointer = nextIfd.toLong()
        } else {
            ifd.nextIfdPointer = offset + nextIfd
        }

        return ifd

    }


    /**
     * Parses the maker note IFD from its value buffer. Values longer than 4 bytes are read from
     * the file at the channel's current position plus the stored offset, and parser sets that
     * position to exifPosition before the call. Entry positions are recorded relative to the maker
     * note buffer, not the file.
     */
    private fun parserMakerNote(byteBuffer: ByteBuffer, fileChannel: FileChannel): Ifd {

        // MAKER NOTE IDをスキップする
        byteBuffer.position(MAKER_ID_LEN)

        // The value buffer is switched to the file's byte order before the count is read.
        byteBuffer.order(exifSegment.byteOrder)

        val ifd = Ifd()

        val num = byteBuffer.short
        for (i in 1..num) {
            // Entry Position
            val position = byteBuffer.position().toLong()
            val byte = ByteArray(ENTRY)
            byteBuffer[byte]
            val entryByteBuffer = ByteBuffer.wrap(byte).order(byteBuffer.order())

            // Tag
            val tag = entryByteBuffer.short
            // TagType
            val tagType = DataType.getFromValue(entryByteBuffer.short)!!
            // Count
            val count = entryByteBuffer.int
            val entry = IfdEntry(position, tag, tagType, count)

            // Value
            val entryLength = entry.type.getLength(entry.count)
            if (entryLength <= ENTRY_VALUE) {
                // 汎用型(データ長が4バイト以内)
                val value = ByteArray(ENTRY_VALUE)
                entryByteBuffer[value]
                entry.value = ByteBuffer.wrap(value).order(exifSegment.byteOrder)
            } else {
                // ポインタ型(データ長が4バイトより長い場合)
                entry.offset = entryByteBuffer.int.toLong()
                val posFileChannel = fileChannel.position()
                // Example: with the channel at 12 and a stored offset of 500, the value is read
                // from file position 512; the channel is then put back, so every offset uses the
                // same base.
                fileChannel.position(entry.offset!! + posFileChannel)

                if (entryLength < 0 || entryLength > fileChannel.size()) {
                    throw IOException("Invalid entry length: $entryLength")
                }
                val b = ByteBuffer.allocate(entryLength)
                fileChannel.read(b)
                b.order(exifSegment.byteOrder)
                entry.value = b
                fileChannel.position(posFileChannel)
            }

            // ASCII entries are logged with NUL bytes stripped; the stored value is left
            // unchanged.
            if (entry.type == DataType.ASCII) {
                val dst = String(entry.value!!.array(), Charsets.UTF_8)
                val tagNum = entry.tag
                val tagVal = dst.replace("\u0000", "")
                Timber.d("Tag: $tagNum value: $tagVal")
            }

            ifd.addEntry(entry)
        }

        // Next IFD Pointer
        val nextIfd = byteBuffer.int.toLong()
        ifd.nextIfdPointer = nextIfd

        return ifd

    }

    /**
     * Reads the 8-byte TIFF header at the channel's position and returns its byte order,
     * identifier and IFD pointer; the channel is left right after the header.
     */
    private fun parserTiffHeader(fileChannel: FileChannel): TiffHeader {
        val byteBuffer = ByteBuffer.allocate(TIFF_HEADER)
        fileChannel.read(byteBuffer)
        byteBuffer.position(0)

        val endian = ByteArray(ENDIAN)
        byteBuffer[endian]

        val byteOrder = if (String(
                endian,
                StandardCharsets.UTF_8
            ) == MM) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        byteBuffer.order(byteOrder)

        // TIFF identifier
        val identifier = byteBuffer.short
        // Next IFD Pointer
        val ifdPointer = byteBuffer.int

        return TiffHeader(byteOrder, identifier, ifdPointer)
    }

    // Image Make
    val make: String
        get() = exifSegment.getString(IfdType.PRIMARY, Tag.MAKE)!!

    // Image BoxModel
    val boxModel: String
        get() = exifSegment.getString(IfdType.PRIMARY, Tag.MODEL)!!

    // Image ImageDescription
    val boxImageDescription: String
        get() = exifSegment.getString(IfdType.PRIMARY, Tag.IMAGEDESCRIPTION)!!

    // Image Serial
    val serial: String
        get() = exifSegment.getString(IfdType.MAKER_NOTE, Tag.CAMSERIAL)!!

    // Image Exif WhiteBalance
    val whiteBalance: WhiteBalance
        get() = WhiteBalance.getExif(
            exifSegment.getTagValue(
                IfdType.MAKER_NOTE,
                Tag.WBMODE
            )!!.getShort()
        )

    // Image Exif ColorTemperature
    val colorTemperature: Int
        get() = exifSegment.getTagValue(IfdType.MAKER_NOTE, Tag.WBCOLORTEMP)!!.getInt()

    // Image Exif RmknImageQuality
    val bitrate: Bitrate
        get() {
            // A missing receptor tag and an unknown code both fall back to Bitrate.FINE; only the
            // first byte of the value is used.
            val byteBuffer =
                exifSegment.getTagValue(IfdType.RECEPTOR, Tag.IMAGEQUALITY) ?: return Bitrate.FINE
            return Bitrate.getFromBle(byteBuffer.get()) ?: Bitrate.FINE
        }

    // Image Exif Rmkn Filter
    val filter: Filter
        get() {
            // The noise reduction, HDR and DR compensation tags must exist or !! throws; the
            // fourth tag is optional.
            val noiseReduction =
                exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHERENOISEREDUCTION)!!
            val hdr = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHEREHDR)!!
            val drComp = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHEREDRCOMP)!!
            val hHhdr = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHEREHHHDR)
            // The first flag equal to 1 wins in this order, e.g. noise reduction 0 and HDR 1 give
            // Filter.HDR even if DR compensation is also 1; if no flag is set the result is
            // Filter.OFF.
            if (noiseReduction.getShort().toInt() == 1) {
                return Filter.NOISE_REDUCTION
            } else if (hdr.getShort().toInt() == 1) {
                return Filter.HDR
            } else if (drComp.getShort().toInt() == 1) {
                return Filter.DR_COMP
            } else if (hHhdr != null && hHhdr.getShort().toInt() == 1) {
                return Filter.HH_HDR
            }
            return Filter.OFF
        }

    // Image Exif Rmkn Preset
    val preset: Preset?
        get() {
            // All four tags are optional; a missing tag counts as not set.
            val face = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHEREFACEMODE)
            val night = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHERENIGHTPORTRAITMODE)
            val dual = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHEREDUALMODE)
            val room = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHEREROOMMODE)

            // Checked in the order face, night, dual, room; the first flag equal to 1 is returned,
            // and none set gives null.
            if (face != null && face.getShort().toInt() == 1) {
                return Preset.FACE
            } else if (night != null && night.getShort().toInt() == 1) {
                return Preset.NIGHT_VIEW
            } else if (dual != null && dual.getShort().toInt() == 1) {
                return Preset.DUAL
            } else if (room != null && room.getShort().toInt() == 1) {
                return Preset.ROOM
            }

            return null
        }

    // Image Exif Rmkn Vertical Correction (zenith tag)
    val zenithEntry: IfdEntry?
        get() = exifSegment.getIfdEntry(IfdType.RECEPTOR, Tag.SPHERE_ADJ_ZENITH)

    // Image Exif Rmkn Top Bottom Correction (zenith tag)
    val tpBottomCorrection: TopBottomCorrection
        get() {
            // A missing zenith tag counts as APPLY; otherwise any nonzero first short is APPLY,
            // and only 0 gives DISAPPLY.
            val top = exifSegment.getTagValue(IfdType.RECEPTOR, Tag.SPHERE_ADJ_ZENITH)
                ?: return TopBottomCorrection.APPLY
            return if (top.getShort().toInt() != 0) TopBottomCorrection.APPLY else TopBottomCorrection.DISAPPLY
        }

    fun getModel(): String? {
        // Trailing whitespace is trimmed from the model string; the result is null when the tag is
        // absent.
        return exifInterface.getAttribute(ExifInterface.TAG_MODEL)?.trimEnd()
    }

    /**
     * Returns the raw attribute string from ExifInterface, or null when the tag is absent; the
     * getters below behave the same way.
     */
    fun getExposureProgram(): String? {
        return exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM)
    }

    fun getAperture(): String? {
        return exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER)
    }

    fun getShutterSpeed(): String? {
        return exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)
    }

    fun getIso(): String? {
        return exifInterface.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
    }

    fun getExposureBiasValue(): String? {
        return exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE)
    }

    fun getDateTime(): String? {
        return exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
    }

    fun getGps(): String? {
        // latLong is null when the GPS tags do not give a coordinate pair, and the method then
        // returns null.
        val latLong = exifInterface.latLong
        if (latLong != null) {
            val latRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
            val lonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
            // Each coordinate is written in decimal degrees, followed by a quote mark and its
            // reference, e.g. 35.5 with N and 139.7 with E give 35.5"N, 139.7"E.
            return java.lang.String.format(
                "%s\"%s, %s\"%s",
                Location.convert(latLong[0], Location.FORMAT_DEGREES), latRef,
                Location.convert(latLong[1], Location.FORMAT_DEGREES), lonRef
            )
        }
        return null
    }

}
