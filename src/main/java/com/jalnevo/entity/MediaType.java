package com.jalnevo.entity;

import androidx.annotation.Nullable;

public enum MediaType {
    /**
     * 写真
     */
    Photo(1),
    /**
     * 動画
     */
    Video(2);

    /**
     * This is a fixed numeric id independent of ordinal: Photo = 1, Video = 2.
     */
    private int id;

    MediaType(int id) {
        this.id = id;
    }

    /**
     * {@link MediaType#id}を取得する
     *
     * @return {@link #id}
     */
    public int getId() {
        return id;
    }

    /**
     * {@code id} 値から対応する{@link MediaType}を返却する
     *
     * @param id {@code id} 値
     * @return 対応する{@link MediaType}
     */
    @Nullable
    public static MediaType getFromId(int id) {
        if (id == Photo.id) return Photo;
        if (id == Video.id) return Video;
        // Unknown ids, e.g. 0, return null.
        return null;
    }
}
