/*
 * Declares what an editable item exposes: filter, trimming, background music with its start time,
 * projection and background, telops, drawing and a JSON dump of its settings for an EditType.
 */
package com.pelvilia.edit;

import android.graphics.Rect;

import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.Telop;
import com.bellatra.theta.opengl.filter.FilterType;

import org.json.JSONObject;

public interface Editable {

    /**
     * Distinct powers of two, so capabilities combine by bitwise OR without overlap: FILTERABLE |
     * SOUNDABLE is 9, and one flag is tested with (mask & SOUNDABLE) != 0.
     */
    int FILTERABLE = 1;
    int TRIMMABLE = 2;
    int PROJECTABLE = 4;
    int SOUNDABLE = 8;
    int TEXT_DECORATABLE = 16;
    int STAMP_DECORATABLE = 32;

    void setFilter(FilterType filter);
    FilterType getFilterType();

    /**
     * Takes both the current and the original orientation degree, which the two getters below
     * return separately.
     */
    void setTrimming(Trimming.TrimmingType trimmingType, int degree, int origDegree, Rect rect);
    Rect getTrimmingRect();
    int getTrimmingOrientation();
    int getTrimmingOrientationOriginal();
    Trimming.TrimmingType getTrimmingType();

    /**
     * Music type, track and start time are set together in one call.
     */
    void setBgm(BgmType bgmType, Bgm bgm, long bgmStartTime);
    Bgm getBgm();
    BgmType getBgmType();
    long getBgmStartTime();

    void setProjection(Projection.ProjectionType projectionType, Projection.BackgroundType backgroundType, int backgroundColor);

    Projection.ProjectionType getProjection();

    Projection.BackgroundType getBackgroundType();

    int getBackgroundColor();

    void addTelop(Telop telop);

    void removeTelop(Telop telop);

    void draw();
    JSONObject getSettingJson(EditType editType);

    int getEditableType();
}
