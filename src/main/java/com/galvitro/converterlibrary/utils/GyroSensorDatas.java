/*
 * Parses gyroscope samples from raw bytes. A 16-byte SensorDataHeader gives the unit size, count
 * and byte order, and each unit becomes a GyroData in file order. getDataFromTimestamp keeps
 * mCurrentIndex as a cursor between calls, so each call resumes its scan from the previous call's
 * position rather than from 0.
 */
package com.galvitro.converterlibrary.utils;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Gyroセンサーのリストクラス
 *
 */
public class GyroSensorDatas {
    private SensorDataHeader mHeader = null;
    private ArrayList<GyroData> mGyroDatas = new ArrayList<>();
    private static final int SENSOR_DATA_HEADER_SIZE = 16; // ヘッダーサイズ
    private int mCurrentIndex = 0;

    /**
     * コンストラクタ
     *
     * @param rawData ジャイロのMP4にセットされていたDataの生データ
     */
    public GyroSensorDatas(byte[] rawData) {
        Timber.d("rawData size = %d", rawData.length);
        byte[] header = new byte[SENSOR_DATA_HEADER_SIZE];
        System.arraycopy(rawData, 0, header, 0, SENSOR_DATA_HEADER_SIZE);
        mHeader = new SensorDataHeader(header);
        short unitSize = mHeader.getUnitSize();
        // The count is capped by the units that actually fit after the header, so the copies below
        // stay within rawData. A unit size of 0 yields no samples.
        int available = unitSize > 0 ? (rawData.length - SENSOR_DATA_HEADER_SIZE) / unitSize : 0;
        long count = Math.min(mHeader.getCount(), available);
        for (int i = 0; i < count; i++){
            byte[] data = new byte[unitSize];
            try {
                System.arraycopy(rawData, i * unitSize + SENSOR_DATA_HEADER_SIZE, data, 0, unitSize);
            }catch (Exception e) {
                Timber.e(e);
            }
            GyroData gyroData = new GyroData(data, mHeader.getOrder());
            mGyroDatas.add(gyroData);

        }
    }

    /**
     * 個別データ取得
     *
     * @param index Index of data
     * @return 指定Indexのデータ
     */
    public GyroData getData(int index) {
        if (mGyroDatas == null || index >= mGyroDatas.size()){
            return null;
        }
        return mGyroDatas.get(index);
    }

    /**
     * データ個数取得
     *
     * @return Gyroセンサーデータの個数
     */
    public int getSize() {
        return mGyroDatas.size();
    }

    /**
     * ジャイロデータ取得
     *
     * @return ジャイロデータのリスト
     */
    public ArrayList<GyroData> getDatas() { return mGyroDatas;}

    /**
     * タイムスタンプに対応するジャイロデータを取得
     *
     * @param timestamp 時間
     * @return ジャイロデータ
     */
    public GyroData getDataFromTimestamp (long timestamp) {
        // An empty list returns null; otherwise some sample is always returned.
        if (mGyroDatas.size() <= 0) {
            return null;
        }

        // Scans forward from the cursor to the first sample later than timestamp (or to the last
        // sample), steps back 6, clamps the cursor to 1..size and returns the sample just before
        // it. Example: with the cursor at 0 and the first later sample at index 10, the cursor
        // becomes 4 and sample 3 is returned; the next call resumes at 4.
        int step = 6;
        int index = mCurrentIndex;
        while (index < mGyroDatas.size()) {
            long timeStamp = mGyroDatas.get(index).getTimestamp();
            if (timeStamp > timestamp || index >=  mGyroDatas.size() - 1) {
                index = index - step;
                mCurrentIndex = index;
                if (mCurrentIndex < 1) {
                    mCurrentIndex = 1;
                }
                if (mCurrentIndex > mGyroDatas.size()) {
                    mCurrentIndex = mGyroDatas.size();
                }
                break;
            }
            index++;
        }
        return mGyroDatas.get(mCurrentIndex-1);
    }


}
