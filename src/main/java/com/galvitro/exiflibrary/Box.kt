/*
 * Reads the box layout of an MP4-style file opened through a content URI, then either answers
 * metadata queries from it or rewrites a separate output file. Each URI constructor runs parser
 * over the source into inBoxSpecList and then parserRmkn, which builds the Exif object that the
 * simple getters read. getBoxSpec looks boxes up in that list, and getBoxData rereads a box
 * payload from the URI when asked. The five-argument constructor also copies the moov uuid, some
 * track boxes and a rebuilt udta out of the source. trim, or convert followed by insertBox, then
 * splices them into outFile: they parse it into outBoxSpecList, grow it with shiftTail, patch box
 * sizes, and call rewriteMdat to move the chunk offsets when mdat moved.
 */
package com.galvitro.exiflibrary

import android.content.Context
import android.net.Uri
import com.galvitro.exiflibrary.correction.QuaternionSensorData
import com.galvitro.lib.rexif.entity.SensorDataHeader
import com.galvitro.exiflibrary.correction.TopBottomCorrection as SensorTopBottomCorrection
import com.galvitro.exiflibrary.dualfish.accelsensor.AccelSensorStreamEmbedded
import com.galvitro.exiflibrary.dualfish.affine.AffineTable
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.exiflibrary.dualfish.values.Version
import com.galvitro.exiflibrary.objects.BoxSpec
import com.galvitro.exiflibrary.values.BoxType
import com.galvitro.exiflibrary.values.IfdType
import com.galvitro.exiflibrary.values.Tag
import com.galvitro.thetalibrary.values.Bitrate
import com.galvitro.thetalibrary.values.TopBottomCorrection
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import timber.log.Timber

class Box {
    /**
     * Set only by the two constructors that take a Context. After the no-argument constructor, any
     * method that reaches context, fileUri or exif throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var fileUri: Uri
    /**
     * Assigned only in parserRmkn, and only when the source has an RMKN box. Without one, the
     * getters that read exif throw.
     */
    private lateinit var exif: Exif
    /**
     * Boxes of the source file in file order. getBoxSpec counts matches in this order to tell the
     * first (movie) track's boxes from the second (sound) track's.
     */
    private val inBoxSpecList = mutableListOf<BoxSpec>()
    /**
     * Boxes of outFile. trim or convert fills it, and rewriteMdat clears and rebuilds it because
     * the earlier offsets are stale once bytes are inserted.
     */
    private val outBoxSpecList = mutableListOf<BoxSpec>()
    /**
     * Edited in place. It is parsed as it stands, so it must already contain a moov with at least
     * two traks and an mdia in the first, because both trim and convert dereference those specs
     * with !!.
     */
    private lateinit var outFile: File



    constructor()

    /**
     * Parses the source once for queries. The fresh channel starts at position 0, which parser
     * relies on because it reads before its first seek.
     */
    constructor(context: Context, fileUri: Uri) : this() {
        this.context = context
        this.fileUri = fileUri
        // The !! turns a null descriptor into a NullPointerException. use closes the descriptor
        // and the channel even when parsing throws.
        context.contentResolver.openFileDescriptor(fileUri, "r")!!.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { fileChannel ->
                parser(fileChannel, inBoxSpecList)
                // Must follow parser, because parserRmkn looks up the RMKN box in inBoxSpecList.
                parserRmkn()
            }
        }
    }


    /**
     * Gathers every source box it needs while the source channel is open, then edits outFile after
     * the channel closes. isConvert picks the full rebuild (convert) over inserting only the moov
     * uuid (trim).
     */
    constructor(context: Context, fileUri: Uri, outFile: File, thumbnail: ByteArray, isConvert: Boolean) : this() {
        this.context = context
        this.fileUri = fileUri
        this.outFile = outFile

        // These locals carry source boxes out of the use blocks. The optional ones stay null when
        // the source lacks the box, and insertBox then writes nothing for them.
        var moov: ByteBuffer? = null
        var movieTapt: ByteBuffer? = null
        var movieEdts: ByteBuffer? = null
        var soundEdts: ByteBuffer? = null
        var udta: ByteBuffer? = null
        var icat: ByteBuffer? = null
        context.contentResolver.openFileDescriptor(fileUri, "r")!!.use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { fileChannel ->
                parser(fileChannel, inBoxSpecList)
                parserRmkn()
                // moov uuid
                moov = getBoxSpec(BoxType.MOOVUUID)!!.let { boxSpec ->
                    val moovBuffer = ByteBuffer.allocate(boxSpec.size)
                    // Reads the first MOOVUUID box whole, header included. If the source has none,
                    // the !! above throws before anything is written.
                    fileChannel.position(boxSpec.offset)
                    fileChannel.read(moovBuffer)
                    moovBuffer.position(0)
                    moovBuffer
                }

                if (isConvert) {
                    // movie box
                    getBoxSpec(BoxType.MOOVTAPT)?.let { boxSpec ->
                        val taptBuffer = ByteBuffer.allocate(boxSpec.size)
                        // Takes the first MOOVTAPT match as the movie track's. A missing box
                        // leaves movieTapt null.
                        fileChannel.position(boxSpec.offset)
                        fileChannel.read(taptBuffer)
                        taptBuffer.position(0)
                        movieTapt = taptBuffer
                    }
                    getBoxSpec(BoxType.MOOVEDTS)?.let { boxSpec ->
                        val edtsBuffer = ByteBuffer.allocate(boxSpec.size)
                        fileChannel.position(boxSpec.offset)
                        fileChannel.read(edtsBuffer)
                        edtsBuffer.position(0)
                        movieEdts = edtsBuffer
                    }
                    // sound trak
                    getBoxSpec(BoxType.MOOVEDTS, false)?.let { boxSpec ->
                        val edtsBuffer = ByteBuffer.allocate(boxSpec.size)
                        // With isMovie false, getBoxSpec skips the first edts and returns the
                        // second, so a source with only one edts yields no soundEdts.
                        fileChannel.position(boxSpec.offset)
                        fileChannel.read(edtsBuffer)
                        edtsBuffer.position(0)
                        soundEdts = edtsBuffer
                    }
                    // udta
                    udta = run {
                        // Only the 8-byte source udta header is read here. readUdta rebuilds the
                        // body from the other boxes plus the new thumbnail, and parserUdta then
                        // patches the RMKN inside that rebuilt copy.
                        val boxSpec = getBoxSpec(BoxType.UDTA)
                        val udtaHeader = ByteBuffer.allocate(BOX_HEADER)
                        fileChannel.position(boxSpec!!.offset)
                        fileChannel.read(udtaHeader)
                        udtaHeader.position(0)
                        readUdta(fileChannel, udtaHeader, thumbnail).also {
                            parserUdta(it)
                            it.position(0)
                        }
                    }

                    // icat
                    getBoxSpec(BoxType.ICAT)?.let { boxSpec ->
                        val boxBuffer = ByteBuffer.allocate(boxSpec.size)
                        // Copies the first icat box whole. Without one, icat stays null and adds
                        // nothing.
                        fileChannel.position(boxSpec.offset)
                        fileChannel.read(boxBuffer)
                        boxBuffer.position(0)
                        icat = boxBuffer
                    }
                }
            }
        }

        // udta!! holds because the isConvert branch above always assigns it. moov!! holds because
        // a missing MOOVUUID would already have thrown.
        if (isConvert) {
            convert(movieTapt, movieEdts, moov!!, soundEdts, udta!!, icat)
        } else {
            trim(moov!!)
        }
    }

    /**
     * Opens the URI again on each call and returns the box payload without its 8-byte size/type
     * header, so a 20-byte box yields 12 bytes. Returns null when the box was not found or no
     * descriptor is returned.
     */
    fun getBoxData(boxType: BoxType): ByteArray? {
        context.contentResolver.openFileDescriptor(fileUri, "r")?.use { pfd ->
            val boxSpec = getBoxSpec(boxType)?: return null
            FileInputStream(pfd.fileDescriptor).channel.use { fileChannel ->
                fileChannel.position(boxSpec.offset + BOX_SIZE + BOX_TYPE)
                val boxBuffer = ByteBuffer.allocate(boxSpec.size - BOX_SIZE - BOX_TYPE)
                fileChannel.read(boxBuffer)
                return boxBuffer.array()
            }
        }
        return null
    }

    fun getBitrate(): Bitrate? {
        return exif.bitrate
    }

    fun getModel(): String {
        return exif.boxModel
    }

    /**
     * Decodes the ADAY payload with the platform default charset. A missing box gives an empty
     * string.
     */
    fun getDateTime(): String {
        val byteArray = getBoxData(BoxType.ADAY) ?: return ""

        return String(byteArray)
    }

    fun getImageDescription(): String {
        return exif.boxImageDescription
    }

    fun getTopBottomCorrection(): TopBottomCorrection {
        return exif.tpBottomCorrection
    }

    fun getSerial(): String {
        return exif.serial
    }

    /**
     * Needs all three of RDT1, RDT2 and RDT5, and returns null if any is missing. RDT1 feeds both
     * the version check and the first affine table, RDT2 the second table, and RDT5 the sensor
     * stream.
     */
    fun getDualFishParameters(): DualFishParameters? {
        val rdt1ByteArray = getBoxData(BoxType.RDT1)
        val rdt2ByteArray = getBoxData(BoxType.RDT2)
        val rdt5ByteArray = getBoxData(BoxType.RDT5)
        if (rdt1ByteArray == null || rdt2ByteArray == null || rdt5ByteArray == null) {
            return null
        }
        val accelSensorStreamEmbedded = AccelSensorStreamEmbedded()
        accelSensorStreamEmbedded.load(rdt5ByteArray)

        return DualFishParameters(getVersion(rdt1ByteArray), AffineTable.fromRowData(rdt1ByteArray),
                AffineTable.fromRowData(rdt2ByteArray), accelSensorStreamEmbedded)
    }

    fun isTopBottomCorrectionApply(): Boolean {
        return exif.tpBottomCorrection == TopBottomCorrection.APPLY
    }

    /**
     * A missing RDTD gives an empty list. So does any exception while decoding, such as a payload
     * shorter than its header's count promises; the exception is not propagated.
     */
    fun getTopBottomCorrectionList(): List<SensorTopBottomCorrection> {
        return try {
            var tpBottomCorrectionList: List<SensorTopBottomCorrection> = mutableListOf()
            val rdtdByteArray = getBoxData(BoxType.RDTD)
            if (rdtdByteArray != null) {
                tpBottomCorrectionList = parserTopBottomCorrection(rdtdByteArray)
            }
            tpBottomCorrectionList
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * Returns null both when RDTH is missing and when building the sensor data throws.
     */
    fun getQuaternionList(): QuaternionSensorData? {
        return try {
            val rdthByteArray = getBoxData(BoxType.RDTH) ?: return null
            QuaternionSensorData(rdthByteArray)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Keeps the UUID payload text from its first '{' to the end and strips newlines, so id:{ab}
     * followed by a newline becomes {ab}. With no '{', indexOf gives -1, substring throws, and the
     * catch returns null.
     */
    fun getUuid(): String? {
        return try {
            val uuidByteArray = getBoxData(BoxType.UUID) ?: return null
            var uuid = String(uuidByteArray)
            uuid = uuid.substring(uuid.indexOf('{'), uuid.length)
            uuid.replace("\n", "")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Compares the first four payload bytes with two fixed signatures and falls back to UNKNOWN. A
     * payload shorter than four bytes throws ArrayIndexOutOfBoundsException, which
     * getDualFishParameters does not catch.
     */
    private fun getVersion(byteArray: ByteArray): Version {
        return if (byteArray[0] == 0xA8.toByte() && byteArray[1] == 0x54.toByte() && byteArray[2] == 0x20.toByte() && byteArray[3] == 0x20.toByte()) {
            Version.S
        } else if (byteArray[0] == 0x70.toByte() && byteArray[1] == 0x38.toByte() && byteArray[2] == 0x20.toByte() && byteArray[3] == 0x20.toByte()) {
            Version.M15
        } else {
            Version.UNKNOWN
        }
    }

    /**
     * Decodes the records that follow the SensorDataHeader, using the byte order it declares. Each
     * record is 16 bytes: four shorts, then one long. A count of 3 reads 48 bytes starting at
     * HEADER_SIZE. A zero or negative count gives an empty list, and too few bytes throws
     * BufferUnderflowException.
     */
    private fun parserTopBottomCorrection(byteArray: ByteArray): List<SensorTopBottomCorrection> {
        val sensorDataHeader = SensorDataHeader(byteArray)
        val byteBuffer = ByteBuffer.wrap(byteArray)
        byteBuffer.order(sensorDataHeader.byteOrder)
        byteBuffer.position(SensorDataHeader.HEADER_SIZE)
        val tpBottomCorrectionList = mutableListOf<SensorTopBottomCorrection>()
        if (sensorDataHeader.count > 0) for (i in 1..sensorDataHeader.count) {
            val shortValue1 = byteBuffer.short
            val shortValue2 = byteBuffer.short
            val shortValue3 = byteBuffer.short
            val shortValue4 = byteBuffer.short
            val longValue = byteBuffer.long
            tpBottomCorrectionList.add(SensorTopBottomCorrection(shortValue1, shortValue2, shortValue3, shortValue4, longValue))
        }
        return tpBottomCorrectionList
    }

    /**
     * Walks boxes from the channel's current position, which must be file offset 0, and appends
     * one BoxSpec per box. Leaf boxes are skipped whole; container boxes advance only past their
     * 8-byte header, so their children come next in the list. By default moov, trak and udta are
     * opened. isDetail also opens mdia, minf and stbl, which rewriteMdat needs to reach stco and
     * co64.
     */
    private fun parser(fileChannel: FileChannel, boxSpecList: MutableList<BoxSpec>, isDetail: Boolean = false) {
        val size = fileChannel.size()
        var offset = 0L
        while (offset < size) {
            var boxSize: Long
            val boxSizeBuffer = ByteBuffer.allocate(BOX_SIZE)
            // ByteBuffer defaults to big-endian, which matches the box header layout.
            fileChannel.read(boxSizeBuffer)
            boxSizeBuffer.position(0)
            val boxSizeInt = boxSizeBuffer.int
            val byteBoxType = ByteBuffer.allocate(BOX_TYPE)
            fileChannel.read(byteBoxType)
            byteBoxType.position(0)
            val boxType = String(byteBoxType.array())
            // A 32-bit size of 1 means the real size sits in the next 8 bytes, which makes the
            // header 16 bytes long.
            if (boxSizeInt == LARGE_SIZE) {
                val byteBoxSize = ByteBuffer.allocate(BOX_LARGE_SIZE)
                fileChannel.read(byteBoxSize)
                byteBoxSize.position(0)
                boxSize = byteBoxSize.long
            } else {
                // The mask reads the field as unsigned, so 0xFFFFFFF0 becomes 4294967280 rather
                // than a negative number.
                boxSize = boxSizeInt.toLong() and 0xFFFFFFFFL
            }
            if (boxSizeInt == 0) {
                // box extends to the end of the file
                boxSize = size - offset
            }
            // A size smaller than its header cannot move the walk forward, so the loop stops. For
            // example, a 32-bit size of 5 is under the 8-byte minimum.
            val minBoxSize = if (boxSizeInt == LARGE_SIZE) HEADER_SIZE else BOX_HEADER
            if (boxSize < minBoxSize) {
                Timber.d("invalid box size: type: $boxType, size $boxSize, offset $offset")
                break
            }
            if (boxType.isNotEmpty()) {
                Timber.d("type: $boxType, size $boxSize, offset $offset")
                boxSpecList.add(BoxSpec(offset, boxType, boxSizeInt, boxSize))
                // For example, a moov at offset 32 with size 5000 moves offset to 40, its first
                // child. An mdat at 40 with size 100000 moves offset to 100040.
                offset += if (isDetail) {
                    if (boxType == BoxType.MOOV.value || boxType == BoxType.UDTA.value || boxType == BoxType.MOOVMINF.value || boxType == BoxType.MOOVSTBL.value || boxType == BoxType.MOOVTRAK.value || boxType == BoxType.MOOVMDIA.value) {
                        BOX_HEADER.toLong()
                    } else {
                        boxSize
                    }
                } else {
                    if (boxType == BoxType.MOOV.value || boxType == BoxType.MOOVTRAK.value || boxType == BoxType.UDTA.value) {
                        BOX_HEADER.toLong()
                    } else {
                        boxSize
                    }
                }

                // Seeks explicitly because the reads above consumed a header of varying length and
                // a leaf payload has to be skipped.
                fileChannel.position(offset)
            }
        }
    }

    /**
     * Inserts the source moov uuid at the offset where the second trak began and counts it inside
     * the first trak's size. moov and the first trak each grow by the box length, and everything
     * from the second trak onward moves forward. Chunk offsets are corrected only when mdat lies
     * after the first mdia, because an mdat ahead of it does not move.
     */
    private fun trim(oldUUID: ByteBuffer) {
        var isMdatBeforeMoov: Boolean
        val outFileMode = "rw"
        RandomAccessFile(outFile, outFileMode).use { raf ->
            val channel = raf.channel
            // outBoxSpecList is still empty on this path, so this parse fills it with outFile's
            // boxes.
            parser(channel, outBoxSpecList)

            // whether mdat comes after the movie mdia
            val moovSpec = getConvertedSpec(BoxType.MOOVMDIA, true)
            val moovOffset = moovSpec!!.offset
            val mdatSpec = getConvertedSpec(BoxType.MDAT)
            // True only when mdat sits after the first mdia. In that case the shift below moves
            // mdat, and its chunk offsets need updating.
            isMdatBeforeMoov = if (mdatSpec != null && moovOffset < mdatSpec.offset) {
                true
            } else {
                false
            }

            // Read size
            val moov = getConvertedSpec(BoxType.MOOV)
            // The whole uuid box length, header included. For example, a 400-byte box adds 400 to
            // both moov and the first trak.
            val oldModelUuidSize = oldUUID.array().size
            val mdatOffsetPlus = oldModelUuidSize
            // Sizes are patched before the shift. Both headers lie ahead of the second trak, so
            // their offsets are still valid. Only the 4-byte size field is overwritten.
            raf.seek(moov!!.offset  )
            raf.write(ByteBuffer.allocate(BOX_SIZE).putInt(moov.size + mdatOffsetPlus).array())
            val moovTrakPlus = getConvertedSpec(BoxType.MOOVTRAK)
            raf.seek(moovTrakPlus!!.offset  )
            raf.write(ByteBuffer.allocate(BOX_SIZE).putInt(moovTrakPlus.size + mdatOffsetPlus).array())
            val moovTrakSpec = getConvertedSpec(BoxType.MOOVTRAK, false)
            raf.seek(moovTrakSpec!!.offset  )
            // shiftTail leaves the old bytes at temp for the uuid length, and the write below
            // overwrites them.
            val temp = raf.filePointer
            shiftTail(raf, temp, oldModelUuidSize)
            // rewrite
            raf.seek(temp)
            raf.write(oldUUID.array())
            if (isMdatBeforeMoov) rewriteMdat(mdatOffsetPlus)
        }
    }

    // Moves the file content from the given offset to the end forward by shift bytes
    private fun shiftTail(raf: RandomAccessFile, from: Long, shift: Int) {
        // Copies from the end backwards in chunks of up to 8192 bytes, so each chunk is read
        // before the overlapping destination is written. For a 20000-byte file with from 2000 and
        // shift 50, bytes 11808..19999 go to 11858..20049, then 3616..11807 move, then the final
        // 1616 bytes 2000..3615. The file grows by shift.
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        var end = raf.length()
        while (end > from) {
            val len = minOf(chunk.size.toLong(), end - from).toInt()
            raf.seek(end - len)
            raf.readFully(chunk, 0, len)
            raf.seek(end - len + shift)
            raf.write(chunk, 0, len)
            end -= len
        }
    }

    /**
     * Reads from outFile the parts that insertBox rewrites: the first mdia whole, the second
     * trak's 8-byte header, and the second tkhd and second mdia whole. The free box and the mdat
     * spec are kept only when they lie after the first mdia. The file is closed before insertBox
     * reopens it for writing.
     */
    private fun convert(movieTapt: ByteBuffer?, movieEdts: ByteBuffer?, oldUUID: ByteBuffer, soundEdts: ByteBuffer?, udta: ByteBuffer, icat: ByteBuffer?) {
        lateinit var movieTrakMdia: ByteBuffer
        lateinit var trakHeader: ByteBuffer
        lateinit var resTkhd: ByteBuffer
        lateinit var soundTrakMdia: ByteBuffer
        var free: ByteBuffer? = null
        var mdatSpec: BoxSpec? = null
        FileInputStream(outFile).channel.use { fileChannel ->
            parser(fileChannel, outBoxSpecList)

            // movie mdia
            val moovSpec = getConvertedSpec(BoxType.MOOVMDIA, true)
            val moovOffset = moovSpec!!.offset

            // sound trak
            val trakMinus = getConvertedSpec(BoxType.MOOVTRAK, false)

            // sound tkhd
            val tkhdMinus = getConvertedSpec(BoxType.MOOVTKHD, false)
            // Takes the second tkhd as the sound track's header box. If it is missing, the !!
            // throws.
            val tkhdSize = tkhdMinus!!.size

            val mdiaMinus = getConvertedSpec(BoxType.MOOVMDIA, false)
            val mdiaSize = mdiaMinus!!.size

            // free
            val freePlus = getConvertedSpec(BoxType.FREE)

            // new trak
            movieTrakMdia = ByteBuffer.allocate(moovSpec.size)
            fileChannel.position(moovOffset)
            fileChannel.read(movieTrakMdia)
            trakHeader = ByteBuffer.allocate(BOX_HEADER)
            // Copies only the sound trak's 8-byte header, so insertBox can rewrite its size before
            // writing it back.
            val trakMinusOffset = trakMinus!!.offset
            fileChannel.position(trakMinusOffset)
            fileChannel.read(trakHeader)
            resTkhd = ByteBuffer.allocate(tkhdSize)
            fileChannel.position(tkhdMinus.offset)
            fileChannel.read(resTkhd)
            soundTrakMdia = ByteBuffer.allocate(mdiaSize)
            fileChannel.position(mdiaMinus.offset)
            fileChannel.read(soundTrakMdia)

            if (freePlus != null) {
                // A free box ahead of the first mdia is left where it is and not rewritten.
                if (moovOffset < freePlus.offset) {
                    val freeBuffer = ByteBuffer.allocate(freePlus.size)
                    fileChannel.position(freePlus.offset)
                    fileChannel.read(freeBuffer)
                    free = freeBuffer
                }
            }

            // mdat: stays in the file, as its 64-bit size may be more than a buffer holds; insertBox moves it
            mdatSpec = getConvertedSpec(BoxType.MDAT)?.let { boxSpec->
                if (moovOffset < boxSpec.offset) boxSpec
                else null
            }
        }

        // Every spec used from here on still describes outFile as it was before any change.
        insertBox(movieTrakMdia, trakHeader, resTkhd, soundTrakMdia, free, mdatSpec, udta, movieTapt, movieEdts, oldUUID, soundEdts, icat)
    }

    /**
     * Rewrites outFile starting after the first tkhd. Movie tapt, edts, mdia and uuid complete the
     * first trak; the second trak follows with its new header, tkhd, edts and mdia; then come
     * udta, icat and free. The steps run in order: shift mdat, patch the moov and trak sizes,
     * write the boxes, fix the chunk offsets.
     */
    private fun insertBox(movieTrakMdia: ByteBuffer, soundTrakHeader: ByteBuffer, soundTrakTkhd: ByteBuffer, soundTrakMdia: ByteBuffer, free: ByteBuffer?,
                          mdat: BoxSpec?, udta: ByteBuffer?, movieTapt: ByteBuffer?, movieEdts: ByteBuffer?, oldUUID: ByteBuffer?, soundEdts: ByteBuffer?, icat: ByteBuffer?) {
        val outFileMode = "rw"
        RandomAccessFile(outFile, outFileMode).use { raf ->
            movieTrakMdia.position(0)
            // soundTrakHeader must sit at position 0 so that the putInt below overwrites its size
            // field and not its type.
            soundTrakHeader.position(0)
            soundTrakTkhd.position(0)
            soundTrakMdia.position(0)

            // size
            val movieTaptSize = getSize(movieTapt)
            val movieEdtsSize = getSize(movieEdts)
            val oldUUIDSize = getSize(oldUUID)
            val soundEdtsSize = getSize(soundEdts)
            val udtaSize = getSize(udta)
            val exifSize = getSize(icat)

            // For example, tapt 20, edts 36, uuid 400, sound edts 36, udta 7316 and no icat give
            // 7808. moov grows by this amount and mdat moves by it.
            val sizePlus = movieTaptSize + movieEdtsSize + oldUUIDSize + soundEdtsSize + udtaSize + exifSize
            // mdat and what follows it move on by the inserted bytes, before the boxes ahead of it are written
            if (mdat != null) shiftTail(raf, mdat.offset, sizePlus)

            // moov box
            val moov = getConvertedSpec(BoxType.MOOV)

            // moov size
            raf.seek(moov!!.offset)
            // The moov, trak and tkhd specs come from convert's parse. They stay valid after the
            // shift because they lie ahead of mdat.
            val moovPlusSize = moov.size + sizePlus
            val moovByte= ByteBuffer.allocate(BOX_SIZE).putInt(moovPlusSize)
            moovByte.position(0)
            raf.write(moovByte.array())

            // trak size
            val moovTrakPlus = getConvertedSpec(BoxType.MOOVTRAK)
            raf.seek(moovTrakPlus!!.offset)
            // The first trak gains only the boxes placed inside it, tapt, edts and uuid: for
            // example 20 + 36 + 400 = 456 bytes.
            val moovTrakPlusSize = moovTrakPlus.size + movieTaptSize + movieEdtsSize + oldUUIDSize
            val moovTrackByte= ByteBuffer.allocate(BOX_SIZE).putInt(moovTrakPlusSize)
            moovTrackByte.position(0)
            raf.write(moovTrackByte.array())

            // sound trak size
            val moovTrakMinus = getConvertedSpec(BoxType.MOOVTRAK, false)
            // The sound trak's new size goes into the copied header rather than the file, because
            // that header is written again with the rest of the trak below.
            val soundTrakSize = moovTrakMinus!!.size + soundEdtsSize
            soundTrakHeader.putInt(soundTrakSize)
            soundTrakHeader.position(0)

            // insert box
            val moovTkhdMinus = getConvertedSpec(BoxType.MOOVTKHD)
            // Writing starts right after the first tkhd, which stays in place. The written run
            // ends where the shifted mdat begins only if the copied boxes were exactly what lay
            // between the first tkhd and mdat.
            raf.seek(moovTkhdMinus!!.offset + moovTkhdMinus.size)
            // movieTapt
            if (movieTapt != null) raf.write(movieTapt.array())
            // movieEdts
            if (movieEdts != null) raf.write(movieEdts.array())
            // movieTrakMdia
            raf.write(movieTrakMdia.array())
            // oldUUID
            if (oldUUID != null) raf.write(oldUUID.array())
            // soundTrakHeader
            raf.write(soundTrakHeader.array())
            // soundTrakTkhd
            raf.write(soundTrakTkhd.array())
            // soundEdts
            if (soundEdts != null) raf.write(soundEdts.array())
            // soundTrakMdia
            raf.write(soundTrakMdia.array())
            // udta
            if (udta != null) raf.write(udta.array())
            if (icat != null) raf.write(icat.array())
            // free
            if (free != null) {
                free.position(0)
                raf.write(free.array())
            }
            // mdat (moved above)
            if (mdat != null) {
                // Passes the same sizePlus by which the shift moved mdat, so every chunk offset
                // moves by that amount.
                rewriteMdat(sizePlus)
            }
        }
    }

    /**
     * Adds sizePlus to every chunk offset in the first two stco tables, or in the co64 tables when
     * the mdat spec's size equals LARGE_SIZE. The tables come from a fresh detail parse and are
     * written back in place. For example, an stco entry of 48000 with sizePlus 7808 becomes 55808.
     * Both tables of the chosen kind must exist, because the write step dereferences both buffers.
     */
    private fun rewriteMdat(sizePlus: Int) {
        var stcoOffset = 0L
        var newStcoBuffer: ByteBuffer? = null
        var stcoOffset2 = 0L
        var newStcoBuffer2: ByteBuffer? = null
        var co64Offset = 0L
        var newCo64Buffer: ByteBuffer? = null
        var co64Offset2 = 0L
        var newCo64Buffer2: ByteBuffer? = null
        FileInputStream(outFile).channel.use { fileChannel ->
            outBoxSpecList.clear()
            parser(fileChannel, outBoxSpecList, true)
            val mdatSpec = getConvertedSpec(BoxType.MDAT)
            // stco
            if (mdatSpec!!.size != LARGE_SIZE) {
                val stcoSpec = getConvertedSpec(BoxType.MOOVSTCO, true)
                if (stcoSpec != null) {
                    stcoOffset = stcoSpec.offset
                    val stcoBuffer = ByteBuffer.allocate(stcoSpec.size)
                    fileChannel.position(stcoSpec.offset)
                    fileChannel.read(stcoBuffer)
                    // Skips the 8-byte box header. The next 8 bytes, version and flags followed by
                    // the entry count, are read as one long; this equals the entry count when
                    // version and flags are zero.
                    stcoBuffer.position(BOX_HEADER)
                    val stcoPacketNum = stcoBuffer.long
                    // Each entry is read, the position is stepped back, and the sum is written
                    // over it, which advances to the next entry. A count of 0 makes the range
                    // empty.
                    for (i in 1..stcoPacketNum) {
                        val stcoPos = stcoBuffer.position()
                        val stcoValue = stcoBuffer.int
                        stcoBuffer.position(stcoPos)
                        stcoBuffer.putInt(stcoValue + sizePlus)
                    }
                    newStcoBuffer = stcoBuffer
                }
                // Takes the second stco as the sound track's.
                val stcoSpec2 = getConvertedSpec(BoxType.MOOVSTCO, false)
                if (stcoSpec2 != null) {
                    stcoOffset2 = stcoSpec2.offset
                    val stcoBuffer2 = ByteBuffer.allocate(stcoSpec2.size)
                    fileChannel.position(stcoSpec2.offset)
                    fileChannel.read(stcoBuffer2)
                    stcoBuffer2.position(BOX_HEADER)
                    val stcoPacketNum = stcoBuffer2.long
                    for (i in 1..stcoPacketNum) {
                        val stcoPos = stcoBuffer2.position()
                        val stcoValue = stcoBuffer2.int
                        stcoBuffer2.position(stcoPos)
                        stcoBuffer2.putInt(stcoValue + sizePlus)
                    }
                    newStcoBuffer2 = stcoBuffer2
                }
            } else {
                // co64
                val co64Plus = getConvertedSpec(BoxType.MOOVCO64, true)
                if (co64Plus != null) {
                    co64Offset = co64Plus.offset
                    val co64Buffer = ByteBuffer.allocate(co64Plus.size)
                    fileChannel.position(co64Plus.offset)
                    fileChannel.read(co64Buffer)
                    co64Buffer.position(BOX_HEADER)
                    // Same layout as stco, but with 8-byte entries, so each one is read and
                    // written as a long.
                    val co64PacketNum = co64Buffer.long
                    for (i in 1..co64PacketNum) {
                        val co64Pos = co64Buffer.position()
                        val co64Value = co64Buffer.long
                        co64Buffer.position(co64Pos)
                        co64Buffer.putLong(co64Value + sizePlus)
                    }
                    newCo64Buffer = co64Buffer
                }
                // co64
                val co64Minus = getConvertedSpec(BoxType.MOOVCO64, false)
                if (co64Minus != null) {
                    co64Offset2 = co64Minus.offset
                    val co64Buffer = ByteBuffer.allocate(co64Minus.size)
                    fileChannel.position(co64Offset2)
                    fileChannel.read(co64Buffer)
                    co64Buffer.position(BOX_HEADER)
                    val co64PacketNum = co64Buffer.long
                    for (i in 1..co64PacketNum) {
                        val co64Pos = co64Buffer.position()
                        val co64Value = co64Buffer.long
                        co64Buffer.position(co64Pos)
                        co64Buffer.putLong(co64Value + sizePlus)
                    }
                    newCo64Buffer2 = co64Buffer
                }
            }
        }

        // rewrite
        val outFileMode = "rw"
        // The same mdat size check as in the read picks the branch, so the buffers dereferenced
        // here are the ones filled above.
        RandomAccessFile(outFile, outFileMode).use { raf ->
            if (getConvertedSpec(BoxType.MDAT)!!.size == LARGE_SIZE) {
                // co64
                raf.seek(co64Offset)
                newCo64Buffer!!.position(0)
                raf.write(newCo64Buffer!!.array())
                // co64
                raf.seek(co64Offset2)
                newCo64Buffer2!!.position(0)
                raf.write(newCo64Buffer2!!.array())
            } else {
                // stco
                raf.seek(stcoOffset)
                newStcoBuffer!!.position(0)
                raf.write(newStcoBuffer!!.array())
                // stco
                raf.seek(stcoOffset2)
                newStcoBuffer2!!.position(0)
                raf.write(newStcoBuffer2!!.array())
            }
        }
    }

    /**
     * Walks the rebuilt udta buffer box by box. At the first RMKN it writes the short 1,
     * big-endian, eight bytes past the SPHERE_ADJ_ZENITH entry's recorded position, changing the
     * buffer in place. The udta box itself is entered by advancing only its header; other boxes
     * are skipped whole.
     */
    private fun parserUdta(udtaBuffer: ByteBuffer) {
        udtaBuffer.position(0)
        var offset = 0
        while (offset < udtaBuffer.array().size) {
            var size: Long
            var boxSize = udtaBuffer.int
            val byteBoxType = ByteArray(BOX_TYPE)
            udtaBuffer[byteBoxType]; val boxType = String(byteBoxType, StandardCharsets.UTF_8)
            if (boxSize == LARGE_SIZE) {
                size = udtaBuffer.long
            } else {
                size = boxSize.toLong()
            }
            // Stops on a size below the header or one that runs past the buffer. For example, at
            // offset 7000 in a 7316-byte buffer, a size of 400 stops the walk.
            if (size < BOX_HEADER || size > udtaBuffer.array().size - offset) {
                break
            }

            if (boxType.isNotEmpty()) {
                Timber.d("parserUdta Box: $boxType, $size")
                if (boxType == BoxType.RMKN.value) {
                    val position = udtaBuffer.position()
                    // The copy starts right after the RMKN header and runs for size bytes.
                    val byteRmkn = ByteArray(size.toInt())
                    udtaBuffer[byteRmkn]
                    var rmknBuffer = ByteBuffer.wrap(byteRmkn)
                    val sphereAdj = Exif.parserRmkn(rmknBuffer).getIfdEntry(IfdType.RECEPTOR, Tag.SPHERE_ADJ_ZENITH)
                    val pos = (sphereAdj!!.position + 8).toInt()
                    rmknBuffer.position(pos)
                    rmknBuffer.putShort(1)
                    // Putting the whole copy back at the same position changes only the patched
                    // two bytes; every other byte is written back unchanged.
                    udtaBuffer.position(position)
                    udtaBuffer.put(rmknBuffer.array())
                    // Only the first RMKN is patched.
                    break
                } else {
                    boxSize = if (boxType == BoxType.UDTA.value) BOX_HEADER else size.toInt()
                    offset += boxSize
                    udtaBuffer.position(offset)
                }
            }
        }
    }

    // Builds a new udta box from the source file's boxes with the given thumbnail
    private fun readUdta(fileChannel: FileChannel, udtaHeader: ByteBuffer, thumbnail: ByteArray): ByteBuffer {
        // rthu
        val rthuSpec = getBoxSpec(BoxType.RTHU)
        // RTHU and RMKN must exist in the source; the !! calls throw otherwise. Only the 8-byte
        // rthu header is copied, with its size set to the new thumbnail length plus 8, so a
        // 5000-byte thumbnail gives 5008.
        val rthuBuffer = ByteBuffer.allocate(BOX_SIZE + BOX_TYPE)
        fileChannel.position(rthuSpec!!.offset  )
        fileChannel.read(rthuBuffer)
        rthuBuffer.position(0)
        val thumbSize = thumbnail.size + BOX_SIZE + BOX_TYPE
        rthuBuffer.putInt(thumbSize)

        // rmkn
        val rmknSpec = getBoxSpec(BoxType.RMKN)
        fileChannel.position(rmknSpec!!.offset  )
        // RMKN is copied whole, header included, as is every optional box below.
        val rmknBuffer = ByteBuffer.allocate(rmknSpec.size)
        fileChannel.read(rmknBuffer)
        rmknBuffer.position(0)

        // dual fish parameters
        val rdt1Spec = getBoxSpec(BoxType.RDT1)
        // Each optional box is read whole from its source offset. A missing one stays null, adds 0
        // to the size and is not written.
        val rdt1Buffer: ByteBuffer? = if (rdt1Spec == null) null else {
            fileChannel.position(rdt1Spec.offset  )
            ByteBuffer.allocate(rdt1Spec.size).also { fileChannel.read(it) }
        }

        val rdt2Spec = getBoxSpec(BoxType.RDT2)
        val rdt2Buffer: ByteBuffer? = if (rdt2Spec == null) null else {
            fileChannel.position(rdt2Spec.offset)
            ByteBuffer.allocate(rdt2Spec.size).also { fileChannel.read(it) }
        }

        val rdt3Spec = getBoxSpec(BoxType.RDT3)
        val rdt3Buffer: ByteBuffer? = if (rdt3Spec == null) null else {
            fileChannel.position(rdt3Spec.offset)
            ByteBuffer.allocate(rdt3Spec.size).also { fileChannel.read(it) }
        }

        val rdt4Spec = getBoxSpec(BoxType.RDT4)
        val rdt4Buffer: ByteBuffer? = if (rdt4Spec == null) null else {
            fileChannel.position(rdt4Spec.offset)
            ByteBuffer.allocate(rdt4Spec.size).also { fileChannel.read(it) }
        }

        val rdt6Spec = getBoxSpec(BoxType.RDT6)
        val rdt6Buffer: ByteBuffer? = if (rdt6Spec == null) null else {
            fileChannel.position(rdt6Spec.offset)
            ByteBuffer.allocate(rdt6Spec.size).also { fileChannel.read(it) }
        }

        val rdt7Spec = getBoxSpec(BoxType.RDT7)
        val rdt7Buffer: ByteBuffer? = if (rdt7Spec == null) null else {
            fileChannel.position(rdt7Spec.offset)
            ByteBuffer.allocate(rdt7Spec.size).also { fileChannel.read(it) }
        }

        val rdt8Spec = getBoxSpec(BoxType.RDT8)
        val rdt8Buffer: ByteBuffer? = if (rdt8Spec == null) null else {
            fileChannel.position(rdt8Spec.offset)
            ByteBuffer.allocate(rdt8Spec.size).also { fileChannel.read(it) }
        }

        val rdt9Spec = getBoxSpec(BoxType.RDT9)
        val rdt9Buffer: ByteBuffer? = if (rdt9Spec == null) null else {
            fileChannel.position(rdt9Spec.offset)
            ByteBuffer.allocate(rdt9Spec.size).also { fileChannel.read(it) }
        }


        val rdtASpec = getBoxSpec(BoxType.RDTA)
        val rdtABuffer: ByteBuffer? = if (rdtASpec == null) null else {
            fileChannel.position(rdtASpec.offset)
            ByteBuffer.allocate(rdtASpec.size).also { fileChannel.read(it) }
        }
        val rdtBSpec = getBoxSpec(BoxType.RDTB)
        val rdtBBuffer: ByteBuffer? = if (rdtBSpec == null) null else {
            fileChannel.position(rdtBSpec.offset)
            ByteBuffer.allocate(rdtBSpec.size).also { fileChannel.read(it) }
        }

        val rdtCSpec = getBoxSpec(BoxType.RDTC)
        val rdtCBuffer: ByteBuffer? = if (rdtCSpec == null) null else {
            fileChannel.position(rdtCSpec.offset)
            ByteBuffer.allocate(rdtCSpec.size).also { fileChannel.read(it) }
        }

        val rdtDSpec = getBoxSpec(BoxType.RDTD)
        val rdtDBuffer: ByteBuffer? = if (rdtDSpec == null) null else {
            fileChannel.position(rdtDSpec.offset)
            ByteBuffer.allocate(rdtDSpec.size).also { fileChannel.read(it) }
        }

        val rdtGSpec = getBoxSpec(BoxType.RDTG)
        val rdtGBuffer: ByteBuffer? = if (rdtGSpec == null) null else {
            fileChannel.position(rdtGSpec.offset)
            ByteBuffer.allocate(rdtGSpec.size).also { fileChannel.read(it) }
        }

        val rdtHSpec = getBoxSpec(BoxType.RDTH)
        val rdtHBuffer: ByteBuffer? = if (rdtHSpec == null) null else {
            fileChannel.position(rdtHSpec.offset)
            ByteBuffer.allocate(rdtHSpec.size).also { fileChannel.read(it) }
        }



        // These metadata boxes follow the RDT boxes in the output, in the fixed order of the puts
        // below.
        val version1Spec = getBoxSpec(BoxType.AMOD)
        val version1Buffer: ByteBuffer? = if (version1Spec == null) null else {
            fileChannel.position(version1Spec.offset)
            ByteBuffer.allocate(version1Spec.size).also { fileChannel.read(it) }
        }
        val version2Spec = getBoxSpec(BoxType.ASWR)
        val version2Buffer: ByteBuffer? = if (version2Spec == null) null else {
            fileChannel.position(version2Spec.offset)
            ByteBuffer.allocate(version2Spec.size).also { fileChannel.read(it) }
        }
        // date time
        val aDaySpec = getBoxSpec(BoxType.ADAY)
        val aDayBuffer: ByteBuffer? = if (aDaySpec == null) null else {
            fileChannel.position(aDaySpec.offset)
            ByteBuffer.allocate(aDaySpec.size).also { fileChannel.read(it) }
        }
        val miscSpec = getBoxSpec(BoxType.AXYZ)
        val miscBuffer: ByteBuffer? = if (miscSpec == null) null else {
            fileChannel.position(miscSpec.offset)
            ByteBuffer.allocate(miscSpec.size).also { fileChannel.read(it) }
        }
        val manufacturerSpec = getBoxSpec(BoxType.AMAK)
        val manufacturerBuffer: ByteBuffer? = if (manufacturerSpec == null) null else {
            fileChannel.position(manufacturerSpec.offset)
            ByteBuffer.allocate(manufacturerSpec.size).also { fileChannel.read(it) }
        }
        val makerNameSpec = getBoxSpec(BoxType.MANU)
        val makerNameBuffer: ByteBuffer? = if (makerNameSpec == null) null else {
            fileChannel.position(makerNameSpec.offset)
            ByteBuffer.allocate(makerNameSpec.size).also { fileChannel.read(it) }
        }
        val modelSpec = getBoxSpec(BoxType.MODL)
        val modelBuffer: ByteBuffer? = if (modelSpec == null) null else {
            fileChannel.position(modelSpec.offset)
            ByteBuffer.allocate(modelSpec.size).also { fileChannel.read(it) }
        }
        val uuidSpec = getBoxSpec(BoxType.UUID)
        val uuidBuffer: ByteBuffer? = if (uuidSpec == null) null else {
            fileChannel.position(uuidSpec.offset)
            ByteBuffer.allocate(uuidSpec.size).also { fileChannel.read(it) }
        }

        // udta
        val udtaSize = 16 +
                thumbnail.size +
                getSize(rmknBuffer) +
                getSize(rdt1Buffer) +
                getSize(rdt2Buffer) +
                getSize(rdt3Buffer) +
                getSize(rdt4Buffer) +
                getSize(rdt6Buffer) +
                getSize(rdt7Buffer) +
                getSize(rdt8Buffer) +
                getSize(rdt9Buffer) +
                getSize(rdtABuffer) +
                getSize(rdtBBuffer) +
                getSize(rdtCBuffer) +
                getSize(rdtDBuffer) +
                getSize(rdtGBuffer) +
                getSize(rdtHBuffer) +
                getSize(version1Buffer) +
                getSize(version2Buffer) +
                getSize(aDayBuffer) +
                getSize(miscBuffer) +
                getSize(manufacturerBuffer) +
                getSize(makerNameBuffer) +
                getSize(modelBuffer) +
                getSize(uuidBuffer)

        // 16 counts the udta and rthu headers. For example, a 5000-byte thumbnail, a 2000-byte
        // RMKN and one 300-byte RDT1 give 7316, which replaces the size in the copied udta header.
        udtaHeader.position(0)
        udtaHeader.putInt(udtaSize)

        // write Buffer
        val writeBuffer = ByteBuffer.allocate(udtaSize)

        // The buffer is exactly udtaSize bytes, so the puts must match the boxes counted above or
        // put throws BufferOverflowException. It is returned with its position at the end, so the
        // caller resets it.
        writeBuffer.put(udtaHeader.array())
        writeBuffer.put(rthuBuffer.array())
        writeBuffer.put(thumbnail)

        // rmkn
        writeBuffer.put(rmknBuffer.array())

        // dual fish parameters
        if (rdt1Buffer != null) writeBuffer.put(rdt1Buffer.array())
        if (rdt2Buffer != null) writeBuffer.put(rdt2Buffer.array())
        if (rdt3Buffer != null) writeBuffer.put(rdt3Buffer.array())
        if (rdt4Buffer != null) writeBuffer.put(rdt4Buffer.array())
        if (rdt6Buffer != null) writeBuffer.put(rdt6Buffer.array())
        if (rdt7Buffer != null) writeBuffer.put(rdt7Buffer.array())
        if (rdt8Buffer != null) writeBuffer.put(rdt8Buffer.array())
        if (rdt9Buffer != null) writeBuffer.put(rdt9Buffer.array())
        if (rdtABuffer != null) writeBuffer.put(rdtABuffer.array())
        if (rdtBBuffer != null) writeBuffer.put(rdtBBuffer.array())
        if (rdtCBuffer != null) writeBuffer.put(rdtCBuffer.array())
        if (rdtDBuffer != null) writeBuffer.put(rdtDBuffer.array())
        if (rdtGBuffer != null) writeBuffer.put(rdtGBuffer.array())
        if (rdtHBuffer != null) writeBuffer.put(rdtHBuffer.array())

        if (version1Buffer != null) writeBuffer.put(version1Buffer.array())
        if (version2Buffer != null) writeBuffer.put(version2Buffer.array())
        if (aDayBuffer != null) writeBuffer.put(aDayBuffer.array())
        if (miscBuffer != null) writeBuffer.put(miscBuffer.array())
        if (manufacturerBuffer != null) writeBuffer.put(manufacturerBuffer.array())
        if (makerNameBuffer != null) writeBuffer.put(makerNameBuffer.array())
        if (modelBuffer != null) writeBuffer.put(modelBuffer.array())
        if (uuidBuffer != null) writeBuffer.put(uuidBuffer.array())

        return writeBuffer
    }

    // Rmkn
    private fun parserRmkn() {
        // Without an RMKN box, exif stays unset. The offset passed to Exif skips the 8-byte box
        // header and points at the payload.
        getBoxSpec(BoxType.RMKN)?: return

        val rmknSpec = getBoxSpec(BoxType.RMKN)
        val rmknOffset = rmknSpec!!.offset + BOX_HEADER
        exif = Exif(context, fileUri, false, rmknOffset)
    }

    /**
     * Searches inBoxSpecList in file order. isMovie true returns the first match; false returns
     * the second, skipping exactly one. For example, edts boxes at 1200 and 9000 give 1200 and
     * 9000, and with a single edts, false gives null.
     */
    private fun getBoxSpec(boxType: BoxType, isMovie: Boolean = true): BoxSpec? {
        var audioCounter = 0
        inBoxSpecList.forEach { spec ->
            if (spec.type == boxType.value) {
                // movie
                if (isMovie) return spec
                // Audio
                else if (audioCounter != 0)  return spec
                else audioCounter++
            }
        }
        return null
    }

    /**
     * Returns the first match in outBoxSpecList, the same result as the two-argument form with
     * isMovie true.
     */
    private fun getConvertedSpec(boxType: BoxType): BoxSpec? {
        outBoxSpecList.forEach { spec ->
            if (spec.type == boxType.value) {
                return spec
            }
        }
        return null
    }

    /**
     * Counterpart of getBoxSpec over outBoxSpecList: returns the first match, or the second when
     * isMovie is false.
     */
    private fun getConvertedSpec(boxType: BoxType, isMovie: Boolean): BoxSpec? {
        var audioCounter = 0
        outBoxSpecList.forEach { spec ->
            if (spec.type == boxType.value) {
                // movie
                if (isMovie) return spec
                // Audio
                else if (audioCounter != 0)  return spec
                else audioCounter++
            }
        }
        return null
    }

    /**
     * Uses the backing array's full length, ignoring position and limit. null counts as 0.
     */
    private fun getSize(byteBuffer: ByteBuffer?): Int {
        return byteBuffer?.array()?.size ?: 0
    }

    companion object {
        /**
         * Byte widths of the box header fields, read big-endian through ByteBuffer.
         */
        private const val BOX_SIZE = 4
        private const val BOX_TYPE = 4
        private const val BOX_HEADER = BOX_SIZE + BOX_TYPE
        /**
         * A 32-bit size field holding 1 means a 64-bit size follows the type.
         */
        private const val LARGE_SIZE = 1
        private const val BOX_LARGE_SIZE = 8
        private const val HEADER_SIZE = BOX_HEADER + BOX_LARGE_SIZE  //[boxSize] 4byte + [boxType] 4byte + [largeSize] 8byte
    }
}
