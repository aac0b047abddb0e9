/*
 * Plain holder for one photo, its projection type, a sight position and lists of stamps and other
 * overlay items; the getters and setters hand out and store the list objects themselves.
 */
package com.bellatra.theta.opengl.model;

import android.graphics.Bitmap;

import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;

import java.util.ArrayList;

public class Image {

    /**
     * Both lists start empty, so the getters return null only after a setter was given null.
     */
    private ArrayList<Stamp> stamps = new ArrayList<Stamp>();

    private ArrayList<Object> strings = new ArrayList<Object>();

    private Bitmap photo;

    private Projection.ProjectionType projectionType;

    private SightPosition sightPosition;

    public ArrayList<Object> getStrings() {
        return strings;
    }

    public void setStrings(ArrayList<Object> strings) {
        this.strings = strings;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public Projection.ProjectionType getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(Projection.ProjectionType projectionType) {
        this.projectionType = projectionType;
    }

    public SightPosition getSightPosition() {
        return sightPosition;
    }

    public void setSightPosition(SightPosition sightPosition) {
        this.sightPosition = sightPosition;
    }

    public ArrayList<Stamp> getStamps() {
        return stamps;
    }

    public void setStamps(ArrayList<Stamp> stamps) {
        this.stamps = stamps;
    }

    public void export(String folderName) {

    }
}
