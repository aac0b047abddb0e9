package com.galvitro.exiflibrary.values

/**
 * MP4 box types by their four-character code. The MOOV* entries are boxes looked up inside the
 * movie box; RTHU, RMKN, RDT* and the @ boxes are the camera's boxes inside udta.
 */
enum class BoxType(val value: String) {
    MOOV("moov"),
    MOOVUUID("uuid"),
    MOOVTAPT("tapt"),
    MOOVEDTS("edts"),
    MOOVMINF("minf"),
    MOOVSTBL("stbl"),
    MOOVTRAK("trak"),
    MOOVMDIA("mdia"),
    MOOVTKHD("tkhd"),
    MOOVSTCO("stco"),
    MOOVCO64("co64"),
    UDTA("udta"),
    ICAT("icat"),
    FREE("free"),
    MDAT("mdat"),
    RTHU("RTHU"),
    RMKN("RMKN"),
    RDT1("RDT1"),
    RDT2("RDT2"),
    RDT3("RDT3"),
    RDT4("RDT4"),
    RDT5("RDT5"),
    RDT6("RDT6"),
    RDT7("RDT7"),
    RDT8("RDT8"),
    RDT9("RDT9"),
    RDTA("RDTA"),
    RDTB("RDTB"),
    RDTC("RDTC"),
    RDTD("RDTD"),
    RDTG("RDTG"),
    RDTH("RDTH"),
    AMOD("@mod"),
    ASWR("@swr"),
    ADAY("@day"),
    AXYZ("@xyz"),
    AMAK("@mak"),
    MANU("manu"),
    MODL("modl"),
    UUID("uuid")
}
