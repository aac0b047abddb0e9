/*
 * Contract for a collection of stamps that can be added, removed, cleared, drawn onto a canvas,
 * found by touch position and counted.
 */
package com.calnotor.edit;

import android.graphics.Canvas;

import com.calnotor.model.Stamp;

import java.util.List;

public interface CropDecorator {
    void clear();
    void addStamp(Stamp stamp);
    void removeStamp(Stamp stamp);

    void drawStamp(Canvas canvas, Stamp stamp);

    List<Stamp> getStamps();
    Stamp getStamp(float touchX, float touchY);

    int getStampCount();
}
