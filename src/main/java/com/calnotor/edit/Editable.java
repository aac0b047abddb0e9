/*
 * An item that the editor can change. getEditableType reports the kinds of edit it supports as bit
 * flags, and the setters apply filter, trimming, projection and stamp changes before draw renders
 * the item. getSettingJson returns its settings for a given share type.
 */
package com.calnotor.edit;

import android.graphics.Rect;

import com.jalnevo.opengl.object.StampObject;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;
import com.calnotor.model.Trimming;

import java.util.ArrayList;

import org.json.JSONObject;

public interface Editable {
    /**
     * Each flag is a distinct power of two so they can be combined: 1|4=5 means filterable and
     * projectable.
     */
    int FILTERABLE = 1;
    int TRIMMABLE = 2;
    int PROJECTABLE = 4;

    int TEXT_DECORATABLE = 16;
    int STAMP_DECORATABLE = 32;

    int getEditableType();

    void setFilter(ImageFilter.FilterType type);

    void setTrimming(Trimming.TrimmingType type, int imageWidth, int imageHeight, Rect cropRect);

    void setProjection(Projection.ProjectionType type, Projection.BackgroundType backgroundType, int color);

    void addStamp(Stamp stamp, boolean isNew);

    void removeStamp(Stamp stamp);

    ArrayList<StampObject> getStamps();

    JSONObject getSettingJson(ShareType shareType);

    void draw();
}
