/*
 * Holds the settings of one edit and converts them to and from a JSONObject. getEditInfo writes
 * each field under the name() of the matching EntryDataField constant, skipping object fields that
 * are null, storing typed values as their ids, Rects as flattened strings, and telops and rotation
 * as arrays. setEditInfo reads the same keys back and assigns only those present, so missing keys
 * leave current values as they are. Both catch every exception and print it: getEditInfo then
 * returns null, and setEditInfo stops midway with the fields read so far already assigned.
 */
package com.jalnevo.entity;

import android.content.Context;
import android.graphics.Rect;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Vector3;
import com.calnotor.edit.ShareType;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.pelvilia.edit.BgmType;
import com.pelvilia.model.Telop;
import com.pelvilia.model.VideoTrimType;
import com.pelvilia.model.WipeType;
import com.bellatra.theta.opengl.filter.FilterType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edit情報
 */
public class MediaEditEntryData {
    /**
     * 共有の種類
     */
    public ShareType shareType;
    /**
     * 画像フィルターの種類
     */
    public ImageFilter.FilterType filterType;
    /**
     * 特殊効果の種類
     */
    public FilterType filterTypeVideo;
    /**
     * 透視投影の種類
     */
    public Projection.ProjectionType projectionType;

    /**
     * 初期の横からみた角度
     */
    public float initYaw;
    /**
     * 初期の縦からみた角度
     */
    public float initPitch;
    /**
     * 初期の回転角度
     */
    public float initAngle;
    /**
     * 初期の横軸の位置
     */
    public float initPosX;
    /**
     * 初期の縦軸の位置
     */
    public float initPosY;

    /**
     * 初期の横からみた角度
     */
    public float initYaw2;
    /**
     * 初期の縦からみた角度
     */
    public float initPitch2;
    /**
     * 初期の回転角度
     */
    public float initAngle2;
    /**
     * 初期の横軸の位置
     */
    public float initPosX2;
    /**
     * 初期の縦軸の位置
     */
    public float initPosY2;
    /**
     * ワイプ効果の種類
     */
    public WipeType wipeType;
    /**
     * ワイプする範囲
     */
    public Rect wipeRect;

    /**
     * 背景色の種類
     */
    public Projection.BackgroundType backgroundType;
    /**
     * 背景色　#ARGB
     */
    public int backgroundColor;
    /**
     * トリミングの種類
     */
    public Trimming.TrimmingType trimmingType;
    /**
     * トリミングの向き
     */
    public int trimmingOrientation;
    /**
     * トリミングの元の向き
     */
    public int trimmingOriginalOrientation;
    /**
     * トリミングの範囲
     */
    public Rect trimmingRect;

    /**
     * アニメーションかどうか
     */
    public boolean isAnimation;
    /**
     * アニメーションID
     */
    public int animationId;
    /**
     * アニメーションのDurationの倍率
     */
    public double animationDurationFactor;

    /**
     * 画像補正アイテム
     */
    public ImageCorrectionItems imageCorrectionItems;

    /**
     * 回転の設定
     */
    public Vector3 transformRotation = new Vector3(0.0);

    /**
     * 音楽の種類
     */
    public BgmType bgmType;
    /**
     * 音楽ID
     */
    public long bgmId;
    /**
     * 音楽タイトル
     */
    public String bgmTitle;
    /**
     * 音楽アーティスト
     */
    public String bgmArtist;
    /**
     * 音楽の再生時にこの秒数経ったあとのデータから再生
     */
    public long bgmStartTime;
    /**
     * 動画のスタートの位置[mSec]
     */
    public int startPositionMsec;
    /**
     * 動画のエンドの位置[mSec]
     */
    public int endPositionMsec;

    /**
     * 保存サイズ
     */
    public int saveWidth;
    /**
     * Written to JSON even when 0, like saveWidth, since an int has no null state.
     */
    public int saveHeight;

    /**
     * ビデオトリムの種類
     */
    public VideoTrimType videoTrimType;

    /**
     * テロップ
     */
    public List<Telop> teropList;

    /**
     * Primitive fields are always written, object fields only when non-null, so a null field comes
     * back absent and setEditInfo leaves the receiving object's value alone. If any step throws,
     * for example put with a NaN or infinite float, which org.json rejects, the whole result is
     * null rather than a partial object.
     */
    public JSONObject getEditInfo(Context context) {
        try {
            JSONObject data = new JSONObject();

            // shareType is written with getType and read back through ShareType.fromOrdinal, so
            // those two must agree on the number.
            if (shareType != null)
                data.put(EntryDataField.ShareType.name(), shareType.getType());
            if (filterType != null)
                data.put(EntryDataField.FilterType.name(), filterType.getTypeId());
            // The other typed values are written with getTypeId or getType and read back through
            // their perse methods.
            if (filterTypeVideo != null)
                data.put(EntryDataField.FilterTypeVideo.name(), filterTypeVideo.getTypeId());
            if (projectionType != null)
                data.put(EntryDataField.ProjectionType.name(), projectionType.getTypeId());
            // Float values widen to double here; setEditInfo casts them back to float, so they
            // round-trip exactly.
            data.put(EntryDataField.InitYaw.name(), initYaw);
            data.put(EntryDataField.InitPitch.name(), initPitch);
            data.put(EntryDataField.InitAngle.name(), initAngle);
            data.put(EntryDataField.InitPosX.name(), initPosX);
            data.put(EntryDataField.InitPosY.name(), initPosY);

            // The second set of view values follows the same rules under its own keys.
            data.put(EntryDataField.InitYaw2.name(), initYaw2);
            data.put(EntryDataField.InitPitch2.name(), initPitch2);
            data.put(EntryDataField.InitAngle2.name(), initAngle2);
            data.put(EntryDataField.InitPosX2.name(), initPosX2);
            data.put(EntryDataField.InitPosY2.name(), initPosY2);

            if (wipeType != null)
                data.put(EntryDataField.WipeType.name(), wipeType.getTypeId());
            // flattenToString gives a space-separated string such as "10 20 110 220" for left 10,
            // top 20, right 110, bottom 220; Rect.unflattenFromString parses it back.
            if (wipeRect != null)
                data.put(EntryDataField.WipeRect.name(), wipeRect.flattenToString());

            if (backgroundType != null)
                data.put(EntryDataField.BackgroundType.name(), backgroundType.getType());
            // Stored as a signed int, so an opaque color such as 0xFF000000 appears as -16777216
            // in the JSON.
            data.put(EntryDataField.BackgroundColor.name(), backgroundColor);

            if (trimmingType != null)
                data.put(EntryDataField.TrimmingType.name(), trimmingType.getTypeId());
            // Both orientation ints are always written, 0 included.
            data.put(EntryDataField.TrimmingOriginalOrientation.name(), trimmingOriginalOrientation);
            data.put(EntryDataField.TrimmingOrientation.name(), trimmingOrientation);
            if (trimmingRect != null)
                data.put(EntryDataField.TrimmingRect.name(), trimmingRect.flattenToString());

            data.put(EntryDataField.IsAnimation.name(), isAnimation);
            data.put(EntryDataField.AnimationId.name(), animationId);
            data.put(EntryDataField.AnimationDurationFactor.name(), animationDurationFactor);

            // Nested object produced by ImageCorrectionItems itself; setEditInfo hands it back to
            // a fresh instance.
            if (imageCorrectionItems != null)
                data.put(EntryDataField.ImageCorrectionItems.name(), imageCorrectionItems.getEditInfo());

            if (bgmType != null)
                data.put(EntryDataField.BgmType.name(), bgmType.getType());
            // bgmId and bgmStartTime are longs and always written; title and artist only when
            // non-null.
            data.put(EntryDataField.BgmId.name(), bgmId);
            if (bgmTitle != null)
                data.put(EntryDataField.BgmTitle.name(), bgmTitle);
            if (bgmArtist != null)
                data.put(EntryDataField.BgmArtist.name(), bgmArtist);
            data.put(EntryDataField.BgmStartTime.name(), bgmStartTime);

            data.put(EntryDataField.StartPositionMsec.name(), startPositionMsec);
            data.put(EntryDataField.EndPositionMsec.name(), endPositionMsec);
            data.put(EntryDataField.SaveWidth.name(), saveWidth);
            data.put(EntryDataField.SaveHeight.name(), saveHeight);
            // Unlike the other typed fields, the enum object itself is put rather than an id;
            // setEditInfo reads it back as a string and passes that to VideoTrimType.perse.
            if (videoTrimType != null)
                data.put(EntryDataField.VideoTrimType.name(), videoTrimType);

            // An empty list writes an empty array, while a null list writes no key at all; each
            // element comes from Telop.toJson with the given context.
            if (teropList != null) {
                JSONArray a = new JSONArray();
                for (Telop t : teropList) {
                    a.put(t.toJson(context));
                }
                data.put(EntryDataField.TelopList.name(), a);
            }

            // Written as a three-element array [x, y, z], the exact length setEditInfo accepts.
            if (transformRotation != null) {
                JSONArray a = new JSONArray();
                a.put(transformRotation.getX());
                a.put(transformRotation.getY());
                a.put(transformRotation.getZ());
                data.put(EntryDataField.TransformRotation.name(), a);
            }
            return data;
        } catch (Exception e) {
            // The exception is only printed; callers see null from the return below.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each key is read only if present and overwrites just its field, so an object reused across
     * calls keeps values for keys that are missing. The first failing read ends the method: fields
     * handled earlier keep their new values and later ones their old ones. A null data throws at
     * the first has call and is swallowed, leaving everything unchanged.
     */
    public void setEditInfo(JSONObject data, Context context) {
        try {
            if (data.has(EntryDataField.ShareType.name())) {
                int type = data.getInt(EntryDataField.ShareType.name());
                shareType = ShareType.fromOrdinal(type);
            }
            if (data.has(EntryDataField.FilterType.name())) {
                int type = data.getInt(EntryDataField.FilterType.name());
                filterType = ImageFilter.FilterType.fromOrdinal(type);
            }
            if (data.has(EntryDataField.FilterTypeVideo.name())) {
                // The id written by getTypeId is handed to perse to get the type back.
                filterTypeVideo = FilterType.perse(data.getInt(EntryDataField.FilterTypeVideo.name()));
            }
            if (data.has(EntryDataField.ProjectionType.name())) {
                projectionType = Projection.ProjectionType.perse(data.getInt(EntryDataField.ProjectionType.name()));
            }
            // getDouble accepts any JSON number, and the cast to float undoes the widening done on
            // write.
            if (data.has(EntryDataField.InitYaw.name()))
                initYaw = (float) data.getDouble(EntryDataField.InitYaw.name());
            if (data.has(EntryDataField.InitPitch.name()))
                initPitch = (float) data.getDouble(EntryDataField.InitPitch.name());
            if (data.has(EntryDataField.InitAngle.name()))
                initAngle = (float) data.getDouble(EntryDataField.InitAngle.name());
            if (data.has(EntryDataField.InitPosX.name()))
                initPosX = (float) data.getDouble(EntryDataField.InitPosX.name());
            if (data.has(EntryDataField.InitPosY.name()))
                initPosY = (float) data.getDouble(EntryDataField.InitPosY.name());

            if (data.has(EntryDataField.InitYaw2.name()))
                initYaw2 = (float) data.getDouble(EntryDataField.InitYaw2.name());
            if (data.has(EntryDataField.InitPitch2.name()))
                initPitch2 = (float) data.getDouble(EntryDataField.InitPitch2.name());
            if (data.has(EntryDataField.InitAngle2.name()))
                initAngle2 = (float) data.getDouble(EntryDataField.InitAngle2.name());
            if (data.has(EntryDataField.InitPosX2.name()))
                initPosX2 = (float) data.getDouble(EntryDataField.InitPosX2.name());
            if (data.has(EntryDataField.InitPosY2.name()))
                initPosY2 = (float) data.getDouble(EntryDataField.InitPosY2.name());
            if (data.has(EntryDataField.WipeType.name())) {
                wipeType = WipeType.perse(data.getInt(EntryDataField.WipeType.name()));
            }
            if (data.has(EntryDataField.WipeRect.name())) {
                // Rect.unflattenFromString returns null for a string not in the four-number form,
                // so a malformed value sets wipeRect to null instead of throwing.
                wipeRect = Rect.unflattenFromString(data.getString(EntryDataField.WipeRect.name()));
            }
            if (data.has(EntryDataField.BackgroundType.name())) {
                backgroundType = Projection.BackgroundType.perse(data.getInt(EntryDataField.BackgroundType.name()));
            }
            if (data.has(EntryDataField.BackgroundColor.name())) {
                backgroundColor = data.getInt(EntryDataField.BackgroundColor.name());
            }
            if (data.has(EntryDataField.TrimmingType.name())) {
                trimmingType = Trimming.TrimmingType.perse(data.getInt(EntryDataField.TrimmingType.name()));
            }
            if (data.has(EntryDataField.TrimmingOriginalOrientation.name())) {
                trimmingOriginalOrientation = data.getInt(EntryDataField.TrimmingOriginalOrientation.name());
            }
            if (data.has(EntryDataField.TrimmingOrientation.name())) {
                trimmingOrientation = data.getInt(EntryDataField.TrimmingOrientation.name());
            }
            if (data.has(EntryDataField.TrimmingRect.name())) {
                trimmingRect = Rect.unflattenFromString(data.getString(EntryDataField.TrimmingRect.name()));
            }

            if (data.has(EntryDataField.IsAnimation.name()))
                isAnimation = data.getBoolean(EntryDataField.IsAnimation.name());
            if (data.has(EntryDataField.AnimationId.name()))
                animationId = data.getInt(EntryDataField.AnimationId.name());
            if (data.has(EntryDataField.AnimationDurationFactor.name()))
                animationDurationFactor = data.getDouble(EntryDataField.AnimationDurationFactor.name());

            if (data.has(EntryDataField.ImageCorrectionItems.name())) {
                JSONObject icJsonObj = data.getJSONObject(EntryDataField.ImageCorrectionItems.name());
                if (icJsonObj != null) {
                    // A fresh instance is filled first and assigned only afterwards, so if its
                    // setEditInfo throws, the previous imageCorrectionItems stays in place.
                    ImageCorrectionItems ic = new ImageCorrectionItems();
                    ic.setEditInfo(icJsonObj);
                    imageCorrectionItems = ic;
                }
            }
            if (data.has(EntryDataField.BgmType.name()))
                bgmType = BgmType.perse(data.getInt(EntryDataField.BgmType.name()));
            // Read as long to match the long written by getEditInfo; bgmStartTime below works the
            // same way.
            if (data.has(EntryDataField.BgmId.name()))
                bgmId = data.getLong(EntryDataField.BgmId.name());
            if (data.has(EntryDataField.BgmTitle.name()))
                bgmTitle = data.getString(EntryDataField.BgmTitle.name());
            if (data.has(EntryDataField.BgmArtist.name()))
                bgmArtist = data.getString(EntryDataField.BgmArtist.name());
            if (data.has(EntryDataField.BgmStartTime.name()))
                bgmStartTime = data.getLong(EntryDataField.BgmStartTime.name());
            if (data.has(EntryDataField.StartPositionMsec.name()))
                startPositionMsec = data.getInt(EntryDataField.StartPositionMsec.name());
            if (data.has(EntryDataField.EndPositionMsec.name()))
                endPositionMsec = data.getInt(EntryDataField.EndPositionMsec.name());
            if (data.has(EntryDataField.SaveWidth.name()))
                saveWidth = data.getInt(EntryDataField.SaveWidth.name());
            if (data.has(EntryDataField.SaveHeight.name()))
                saveHeight = data.getInt(EntryDataField.SaveHeight.name());
            if (data.has(EntryDataField.VideoTrimType.name()))
                videoTrimType = VideoTrimType.perse(data.getString(EntryDataField.VideoTrimType.name()));
            if (data.has(EntryDataField.TelopList.name())) {
                // A new list replaces the old one on every read, so telops never pile up across
                // calls; elements for which Telop.fromJson returns null are dropped, so three
                // stored telops where one fails give a list of two.
                teropList = new ArrayList<>();
                JSONArray a = (JSONArray) data.get(EntryDataField.TelopList.name());
                for (int i = 0; i < a.length(); i++) {
                    // The cast throws if an element is not an object; that ends the whole method,
                    // leaving teropList partly filled and transformRotation unread.
                    JSONObject obj = (JSONObject) a.get(i);
                    Telop t = Telop.fromJson(obj, context);
                    if (t != null)
                        teropList.add(t);
                }
            }
            if (data.has(EntryDataField.TransformRotation.name())) {
                JSONArray a = (JSONArray) data.get(EntryDataField.TransformRotation.name());
                // Any length other than three falls back to new Vector3(0.0), the value the field
                // starts with; [0, 90, 0] instead becomes a vector with those components.
                if (a.length() == 3)
                    transformRotation = new Vector3(a.getDouble(0), a.getDouble(1), a.getDouble(2));
                else
                    transformRotation = new Vector3(0.0);
            }
        } catch (Exception e) {
            // Swallowed after printing, so the caller gets no signal that reading stopped early.
            e.printStackTrace();
        }
    }

    /**
     * Each constant's name() is a JSON key, so renaming one makes data saved under the old name
     * unreadable for that field, while reordering has no effect because ordinals are not used. A
     * new setting needs a constant here plus matching code in both getEditInfo and setEditInfo.
     */
    public enum EntryDataField {
        ShareType,
        FilterType,
        FilterTypeVideo,
        ProjectionType,
        InitYaw,
        InitPitch,
        InitAngle,
        InitPosX,
        InitPosY,
        InitYaw2,
        InitPitch2,
        InitAngle2,
        InitPosX2,
        InitPosY2,
        WipeType,
        WipeRect,
        BackgroundType,
        BackgroundColor,
        TrimmingType,
        TrimmingOriginalOrientation,
        TrimmingOrientation,
        TrimmingRect,
        IsAnimation,
        AnimationId,
        AnimationDurationFactor,
        ImageCorrectionItems,
        BgmType,
        BgmId,
        BgmTitle,
        BgmArtist,
        BgmStartTime,
        StartPositionMsec,
        EndPositionMsec,
        SaveWidth,
        SaveHeight,
        VideoTrimType,
        TelopList,
        TransformRotation
    }
}
