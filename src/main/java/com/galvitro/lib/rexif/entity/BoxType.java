/*
 * Maps 32-bit box type codes to named constants so a parser can turn the raw int it reads from a
 * box header into a BoxType. Each constant stores its code in type, and getFromValue scans all
 * constants to find the match, falling back to UNKNOWN when none does.
 */
package com.galvitro.lib.rexif.entity;

public enum BoxType {

    FTYP(0x66747970),

    MDAT(0x6D646174),

    MOOV(0x6D6F6F76),
    MVHD(0x6D766864),
    META(0x6D657461),
    TRAK(0x7472616B),
    UDTA(0x75647461),

    HDLR(0x68646C72),
    KEYS(0x6b657973),
    ILST(0x696C7374),

    TKHD(0x746B6864),
    MDIA(0x6D646961),
    MDHD(0x6D646864),
    MINF(0x6D696E66),
    VMHD(0x766D6864),
    SMHD(0x736D6864),
    DINF(0x64696E66),
    DREF(0x64726566),
    STBL(0x7374626C),
    STSD(0x73747364),
    STTS(0x73747473),
    STSS(0x73747373),
    STSZ(0x7374737A),
    STSO(0x7374636F),
    STSC(0x73747363),
    OC64(0x636F3634),

    SWOT(0x736F7774),
    ESDS(0x65736473),
    SA3D(0x53413344),

    RTHU(0x52544855),
    RMKN(0x524D4B4E),
    RDT1(0x52445431),
    RDT2(0x52445432),
    RDT3(0x52445433),
    RDT4(0x52445434),
    RDT5(0x52445435),
    RDT6(0x52445436),
    RDT7(0x52445437),
    RDT8(0x52445438),
    RDT9(0x52445439),
    RDTA(0x52445441),
    RDTB(0x52445442),
    RDTC(0x52445443),
    RDTD(0x52445444),
    RDTE(0x52445445),

    AMOD(0x406D6F64),
    ASWR(0x40737772),
    ADAY(0x40646179),
    AXYZ(0x4078797A),
    AMAK(0x406D616B),

    /**
     * Fallback returned by getFromValue for any code not listed above.
     */
    UNKNOWN(0x00000000)
    ;

    private int type;

    BoxType(int type) {
        this.type = type;
    }

    /**
     * Linear search over values() in declaration order; the first constant whose code equals the
     * argument wins, and no match yields UNKNOWN.
     */
    public static BoxType getFromValue(int type) {
        for (BoxType boxType : values()) {
            if (boxType.type == type) {
                return boxType;
            }
        }
        return UNKNOWN;
    }
}
