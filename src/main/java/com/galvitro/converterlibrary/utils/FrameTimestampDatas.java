/*
 * Parses a block of per-frame timestamps. A 16-byte SensorDataHeader gives the unit size, entry
 * count and byte order. Each unit's leading long, plus mTimestampOffset, is then stored in file
 * order.
 */
package com.galvitro.converterlibrary.utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Frameのタイムスタンプリストクラス
 *
 */
public class FrameTimestampDatas {

    private SensorDataHeader mHeader;
    private List<Long> mFrameTimestamp = new ArrayList<>();
    private static final int SENSOR_DATA_HEADER_SIZE = 16; // ヘッダーサイズ
    private long mTimestampOffset = 4000000L;



    /**
     * コンストラクタ
     *
     * @param rawData MP4にセットされていたDataの生データ
     */
    public FrameTimestampDatas(byte[] rawData) {
        byte[] header = new byte[SENSOR_DATA_HEADER_SIZE];
        // rawData must hold at least the 16 header bytes, or this copy throws.
        System.arraycopy(rawData, 0, header, 0, SENSOR_DATA_HEADER_SIZE);
        mHeader = new SensorDataHeader(header);

        short unitSize = mHeader.getUnitSize();
        // Example: 96 bytes with unit size 8 and a header count of 12 gives (96 - 16) / 8 = 10
        // available units, so only 10 timestamps are read. A unit size of 0 reads none.
        int available = unitSize > 0 ? (rawData.length - SENSOR_DATA_HEADER_SIZE) / unitSize : 0;
        long count = Math.min(mHeader.getCount(), available);
        for (int i = 0; i < count; i++) {
            byte[] data = new byte[unitSize];
            try {
                System.arraycopy(rawData, i * unitSize + SENSOR_DATA_HEADER_SIZE, data, 0, unitSize);
            }catch (Exception e) {
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(mHeader.getOrder());
            mFrameTimestamp.add(byteBuffer.getLong() + mTimestampOffset);
        }
    }

    /**
     * 個別データ取得
     *
     * @param index Index of data
     * @return 指定Indexのデータ
     */
    public long getData(int index) {
        // An index at or past the size returns 0 instead of throwing.
        if (mFrameTimestamp == null || index >= mFrameTimestamp.size() ) {
            return 0;
        }
        return mFrameTimestamp.get(index);
    }


    /**
     * データ個数取得
     *
     * @return タイムスタンプデータの個数
     */
    public int getSize() {
        return mFrameTimestamp.size();
    }

}
