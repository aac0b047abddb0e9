package com.galvitro.thetaexiflibrary;

/**
 * The status codes are distinct single bits, yet each exception carries just one value.
 */
public class ExifReadException extends Exception {

    /**
     * Unmatch image format to JPEG SOI.
     */
    public static final int STATUS_UNMATCH_JPEG_SOI = 0x01;

    /**
     * Unmatch image format to APP1.
     */
    public static final int STATUS_UNMATCH_JPEG_APP1 = 0x02;

    /**
     * EXIF entry field not exist.
     */
    public static final int STATUS_EXIF_ENTRY_FIELD_NOT_EXIST = 0x04;

    /**
     * MakerNote entry field not exist.
     */
    public static final int STATUS_MAKERNOTE_ENTRY_FIELD_NOT_EXIST = 0x08;

    /**
     * Sphere information entry field not exist.
     */
    public static final int STATUS_SPHERE_INFO_ENTRY_FIELD_NOT_EXIST = 0x10;

    /**
     * Thumbnail start of image entry field not exist.
     */
    public static final int STATUS_THUMB_SOI_ENTRY_FIELD_NOT_EXIST = 0x20;

    /**
     * Thumbnail size entry field not exist.
     */
    public static final int STATUS_THUMB_SIZE_ENTRY_FIELD_NOT_EXIST = 0x40;

    /**
     * Corrupted file exception.
     */
    public static final int STATUS_CORRUPTED_FILE = 0x80;


    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 1;

    /**
     * Operation status. (It matches one constant defined in this class.)
     */
    private int status;

    /**
     * Gets operation status.
     * @return operation status. (It matches one constant defined in this class.)
     */
    public int getStatus() {
        return status;
    }

    /**
     * Constructor.
     * @param e Exception
     */
    public ExifReadException(Exception e) {
        // Status stays 0 here, which matches none of the constants.
        super(e);
    }

    /**
     * Constructor.
     * @param msg error message
     */
    public ExifReadException(String msg) {
        // Status stays 0 here as well.
        super(msg);
    }

    /**
     * Constructor.
     * @param msg error message
     * @param status operation status. (It matches one constant defined on this class.)
     */
    public ExifReadException(String msg, int status) {
        // The value is stored as given; nothing checks it against the constants.
        super(msg);
        this.status = status;
    }

}
