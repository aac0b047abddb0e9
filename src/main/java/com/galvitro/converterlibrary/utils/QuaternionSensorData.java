/*
 * Decodes a blob made of a 16-byte header and back-to-back quaternion records, or packs a float
 * array into quaternions, and serves them by index. The header supplies the record count, record
 * size and byte order used for each record.
 */
package com.galvitro.converterlibrary.utils;

import java.util.ArrayList;
import java.util.List;

public final class QuaternionSensorData {

    private static final int SENSOR_DATA_HEADER_SIZE = 16;
    private SensorDataHeader mHeader = null;
    private List<QuaternionData> mQuaternionData = new ArrayList<QuaternionData>();

    public QuaternionSensorData(byte[] rawData) {

        byte[] sensorDatasHeader = new byte[SENSOR_DATA_HEADER_SIZE];
        System.arraycopy(rawData, 0, sensorDatasHeader, 0, SENSOR_DATA_HEADER_SIZE);
        mHeader = new SensorDataHeader(sensorDatasHeader);

        short dataSize = mHeader.getUnitSize();
        for (int i = 0; i < mHeader.getCount(); i++) {

            byte[] data = new byte[dataSize];

            // With a unit size of 24, record 2 starts at 16 + 2 * 24 = 64.
            int quaternionDataposition = i * dataSize + SENSOR_DATA_HEADER_SIZE;

            try {
                System.arraycopy(rawData, quaternionDataposition, data, 0, dataSize);
            } catch (Exception ex) {
                // a unit beyond the raw data stays zero-filled
            }

            mQuaternionData.add(new QuaternionData(data, mHeader.getOrder()));
        }
    }

    public QuaternionSensorData(float[] rawData) {
        // Each group of four floats is read as w, x, y, z with timestamp 0. A remainder is
        // dropped, so ten floats give two quaternions. The header stays null here.
        for (int i = 0; i < rawData.length / 4; i++) {
            mQuaternionData.add(new QuaternionData(rawData[4 * i], rawData[4 * i + 1], rawData[4 * i + 2], rawData[4 * i + 3], 0));
        }
    }

    public QuaternionData getData(int position) {
        if (mQuaternionData != null) {
            // Positions at or past the end return null; a negative position reaches List.get and
            // throws.
            if (position < mQuaternionData.size()) {
                return mQuaternionData.get(position);
            }
        }
        return null;
    }

}
