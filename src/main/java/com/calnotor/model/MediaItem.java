/*
 * Describes one photo or video for the gallery screens. It is built either from a MediaStore
 * cursor row by valueOf(Cursor) or from an edit record by valueOf(MediaEditEntry). A kept edit
 * record makes isEdited true and changes how getUri resolves the item. The item passes between
 * screens as a Parcelable, and the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The nested ProjectionType enum pairs each display projection with
 * title and icon resources and converts to and from Projection.ProjectionType.
 */
package com.calnotor.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SelectedImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represents a media item.
 */

public class MediaItem implements Parcelable {

    private String identifier = "";
    private long mediaId = 0;
    /**
     * Holds a MediaStore.Files.FileColumns media type constant. getUri picks the video table only
     * for MEDIA_TYPE_VIDEO, so any other value resolves against the images table.
     */
    private int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    /**
     * Stays ProjectionTypeNone unless edit data or a caller sets it; after a Parcel round trip it
     * can be null, since null is encoded as -1.
     */
    private ProjectionType projectionType = ProjectionType.ProjectionTypeNone;
    private String filePath = "";
    private int pixelWidth = 0;
    private int pixelHeight = 0;
    private long durationInMilliSec = 0;
    /**
     * creationDate and creationDateInMillis are separate fields that both factories fill from the
     * same timestamp, but the setters do not keep them in step. getCreationDateString reads the
     * millis, while getDate, getDisplayString and MediaItems.sortByCreationDate read the Date.
     */
    private Date creationDate;
    private long creationDateInMillis;
    private Date modificationDate;
    private SelectedImage selectedImage;
    /**
     * Only valueOf(MediaEditEntry) sets this. A Parcel carries its uuid and file paths, which is
     * what getUri and the editors read after the item is handed to another screen.
     */
    private MediaEditEntry editEntry;


    /**
     * Projections the UI can show, each with an id, a title string id and an icon resource id,
     * where 0 means none: ProjectionTypeNone has no icon and ProjectionTypePlain has neither.
     * Titles come through LocalizationUtil when the enum class first loads. Parcels store
     * ordinal(), so reordering constants changes how stored items decode.
     */
    public enum ProjectionType {
        ProjectionTypeNone(0, LocalizationUtil.getLocalizedResource(R.string.projection_allview), 0),
        ProjectionTypeMirrorBall(1, LocalizationUtil.getLocalizedResource(R.string.projection_mirrorball), R.mipmap.icons_list_mirror_ball_white),
        ProjectionTypeLittlePlanet(2, LocalizationUtil.getLocalizedResource(R.string.projection_littleplanet), R.mipmap.icons_list_little_planet_white),
        ProjectionTypeSplit(3, LocalizationUtil.getLocalizedResource(R.string.projection_dual), R.mipmap.icons_list_dual_white),
        ProjectionTypeEquirectangular(4, LocalizationUtil.getLocalizedResource(R.string.projection_equirectangular), R.mipmap.icons_list_flat_white),
        ProjectionTypeRectilinear(5, LocalizationUtil.getLocalizedResource(R.string.projection_rectilinear), R.mipmap.icons_list_straight_white),
        ProjectionTypePlain(6, 0, 0);

        private final int id;
        private final int titleId;
        private final int resId;

        ProjectionType(int id, int titleId, int resId) {
            this.id = id;
            this.titleId = titleId;
            this.resId = resId;
        }

        public int getId() {
            return id;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getResId() {
            return resId;
        }

        /**
         * Maps each of the five basic values to its own display constant, so ProjectionTypeNone
         * and ProjectionTypePlain are never returned; a null argument throws NullPointerException
         * at the switch.
         */
        public static ProjectionType fromBasicProjectionType(Projection.ProjectionType basicProjectionType) {
            switch (basicProjectionType) {

                case MIRROR_BALL:
                    return ProjectionTypeMirrorBall;

                case LITTLE_PLANET:
                    return ProjectionTypeLittlePlanet;

                case EQUIRECTANGULAR:
                    return ProjectionTypeEquirectangular;

                case RECTILINEAR:
                    return ProjectionTypeRectilinear;

                case SPLIT:
                    return ProjectionTypeSplit;

                default:
                    return ProjectionTypeMirrorBall;
            }
        }

        /**
         * Lossy reverse mapping: ProjectionTypeNone, ProjectionTypeMirrorBall and
         * ProjectionTypePlain all become MIRROR_BALL, so None converted there and back yields
         * ProjectionTypeMirrorBall.
         */
        public Projection.ProjectionType toBasicProjectionType() {
            switch (this) {

                case ProjectionTypeNone:
                case ProjectionTypeMirrorBall:
                case ProjectionTypePlain:
                    return Projection.ProjectionType.MIRROR_BALL;

                case ProjectionTypeLittlePlanet:
                    return Projection.ProjectionType.LITTLE_PLANET;

                case ProjectionTypeSplit:
                    return Projection.ProjectionType.SPLIT;

                case ProjectionTypeEquirectangular:
                    return Projection.ProjectionType.EQUIRECTANGULAR;

                case ProjectionTypeRectilinear:
                    return Projection.ProjectionType.RECTILINEAR;

            }
            return Projection.ProjectionType.MIRROR_BALL;
        }
    }

    public boolean isImage() {
        return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    }

    public boolean isVideo() {
        return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /**
     * Prefers the modification date over the creation date and formats it as four-digit year,
     * month and day separated by slashes, using the default locale and time zone.
     */
    public String getDisplayString(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        if (modificationDate == null) {
            return formatter.format(creationDate);
        } else {
            return formatter.format(modificationDate);
        }
    }

    public String getCreationDateString(Context context) {
        // Shows date and year in the device's format from creationDateInMillis, which stays 0 when
        // no creation time was set, so such items show the epoch.
        return DateUtils.formatDateTime(context, getCreationDateInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public Date getDate() {
        return modificationDate == null ? creationDate : modificationDate;
    }

    public MediaItem() {

    }

    // Parcelable
    protected MediaItem(Parcel in) {
        // Every read here mirrors a write in writeToParcel in the same order; changing one side
        // without the other shifts every later field.
        this.identifier = in.readString();
        this.mediaId = in.readLong();
        this.mediaType = in.readInt();
        int tmpProjectionType = in.readInt();
        // -1 marks a null projection; any other value indexes values(), so it depends on the
        // enum's constant order.
        this.projectionType = tmpProjectionType == -1 ? null : ProjectionType.values()[tmpProjectionType];
        this.filePath = in.readString();
        this.pixelWidth = in.readInt();
        this.pixelHeight = in.readInt();
        this.durationInMilliSec = in.readLong();
        long tmpCreationDate = in.readLong();
        this.creationDate = tmpCreationDate == -1 ? null : new Date(tmpCreationDate);
        this.creationDateInMillis = in.readLong();
        long tmpModificationDate = in.readLong();
        this.modificationDate = tmpModificationDate == -1 ? null : new Date(tmpModificationDate);
        this.selectedImage = in.readParcelable(SelectedImage.class.getClassLoader());
        // A non-null uuid tells the reader that the original and exported paths follow. Only these
        // three values are rebuilt into the new MediaEditEntry.
        String editUuid = in.readString();
        if (editUuid != null) {
            this.editEntry = new MediaEditEntry();
            this.editEntry.uuid = editUuid;
            this.editEntry.origFilePath = in.readString();
            this.editEntry.exportedFilePath = in.readString();
        }
    }

    /**
     * Uses -1 for a null projection or date. The uuid slot is written even without an entry, as
     * null, and the two paths follow when an entry exists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeLong(this.mediaId);
        dest.writeInt(this.mediaType);
        dest.writeInt(this.projectionType == null ? -1 : this.projectionType.ordinal());
        dest.writeString(this.filePath);
        dest.writeInt(this.pixelWidth);
        dest.writeInt(this.pixelHeight);
        dest.writeLong(this.durationInMilliSec);
        dest.writeLong(this.creationDate != null ? this.creationDate.getTime() : -1);
        dest.writeLong(this.creationDateInMillis);
        dest.writeLong(this.modificationDate != null ? this.modificationDate.getTime() : -1);
        dest.writeParcelable(this.selectedImage, flags);
        dest.writeString(this.editEntry == null ? null : this.editEntry.uuid);
        if (this.editEntry != null) {
            dest.writeString(this.editEntry.origFilePath);
            dest.writeString(this.editEntry.exportedFilePath);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };


    /**
     * The cursor must sit on a row whose projection includes media type, id, data, width, height
     * and date taken, plus duration for videos. A row of any other media type keeps only its type,
     * with mediaId 0 and an empty path. The identifier stays empty for cursor items.
     */
    public static MediaItem valueOf(Cursor cursor) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setMediaType(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));

        if (mediaItem.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaItem.setMediaId(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
            mediaItem.setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            mediaItem.setPixelWidth(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)));
            mediaItem.setPixelHeight(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
            // Date taken in milliseconds fills both creation fields. For example, 1000 gives
            // creationDateInMillis 1000 and a Date one second after the epoch. modificationDate
            // stays null, so getDate returns this Date.
            long timeTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
            mediaItem.setCreationDateInMillis(timeTaken);
            mediaItem.setCreationDate(new Date(timeTaken));
        } else if (mediaItem.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            mediaItem.setMediaId(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
            mediaItem.setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
            mediaItem.setPixelWidth(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH)));
            mediaItem.setPixelHeight(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT)));
            mediaItem.setDurationInMilliSec(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            long timeTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
            mediaItem.setCreationDateInMillis(timeTaken);
            mediaItem.setCreationDate(new Date(timeTaken));
        }

        return mediaItem;
    }

    /**
     * Keeps the entry, so isEdited is true and getUri resolves the original file. The uuid becomes
     * the identifier and mediaId stays 0. A type other than Photo or Video keeps the image
     * default, and duration is copied only for videos.
     */
    public static MediaItem valueOf(MediaEditEntry editEntry) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.editEntry = editEntry;
        mediaItem.setIdentifier(editEntry.uuid);

        if (editEntry.mediaType == MediaType.Photo) {
            mediaItem.setMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (editEntry.mediaType == MediaType.Video) {
            mediaItem.setMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            mediaItem.setDurationInMilliSec(editEntry.duration);
        }

        if (editEntry.editData != null) {
            mediaItem.setProjectionType(
                    ProjectionType.fromBasicProjectionType(editEntry.editData.projectionType));
        }

        // filePath prefers the exported file, then the original, and stays empty if both are null;
        // getUri for these items reads the original path instead.
        if (editEntry.exportedFilePath != null) {
            mediaItem.setFilePath(editEntry.exportedFilePath);
        } else if (editEntry.origFilePath != null) {
            mediaItem.setFilePath(editEntry.origFilePath);
        }

        // Without createdAt, creationDate stays null and the millis stay 0, which places the item
        // after dated ones in MediaItems.sortByCreationDate.
        if (editEntry.createdAt != null) {
            mediaItem.setCreationDateInMillis(editEntry.createdAt.getTime());
            mediaItem.setCreationDate(editEntry.createdAt);
        }

        // A non-null updatedAt is what getDate and getDisplayString report instead of the creation
        // date.
        if (editEntry.updatedAt != null) {
            mediaItem.setModificationDate(editEntry.updatedAt);
        }

        return mediaItem;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public ProjectionType getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(ProjectionType projectionType) {
        this.projectionType = projectionType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public void setPixelWidth(int pixelWidth) {
        this.pixelWidth = pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public void setPixelHeight(int pixelHeight) {
        this.pixelHeight = pixelHeight;
    }

    public long getDurationInMilliSec() {
        return durationInMilliSec;
    }

    public void setDurationInMilliSec(long durationInMilliSec) {
        this.durationInMilliSec = durationInMilliSec;
    }

    public boolean isEdited() {
        return editEntry != null;
    }

    public boolean isExported() {
        return editEntry != null && editEntry.isExported();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public long getCreationDateInMillis() {
        return creationDateInMillis;
    }

    public void setCreationDateInMillis(long creationDateInMillis) {
        this.creationDateInMillis = creationDateInMillis;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public SelectedImage getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(SelectedImage selectedImage) {
        this.selectedImage = selectedImage;
    }

    /**
     * Edited items resolve through UriUtil from the original file path, and yield null when that
     * path is null. Other items get a content URI from the external video or image table, chosen
     * by isVideo, with mediaId appended as the last segment. For example, an image with mediaId 42
     * gives the images table URI ending in /42.
     */
    public Uri getUri(Context context) {
        if (editEntry != null) {
            if (editEntry.origFilePath == null) {
                return null;    // not found.
            }
            return UriUtil.getUri(context, new File(editEntry.origFilePath));
        } else {
            Uri.Builder baseUri = isVideo() ?
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon() :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon();

            return ContentUris.appendId(baseUri, mediaId).build();
        }
    }

    public MediaEditEntry getEditEntry() {
        return editEntry;
    }
}
