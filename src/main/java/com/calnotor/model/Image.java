/*
 * Holds one edited picture: its photo bitmap, projection type, sight position, and the stamps and
 * string entries laid over it. Getters hand back the live lists and setters replace them outright,
 * so every caller shares the same list instances.
 */
package com.calnotor.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Image{
	private Bitmap photo;
	private Projection.ProjectionType projectionType;
	private SightPosition sightPosition;
	/**
	 * Starts empty rather than null, so the stamps can be iterated before any setStamps call.
	 */
	private ArrayList<Stamp> stamps = new ArrayList<>();
	private ArrayList<Object> strings = new ArrayList<>();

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

	public void export(String filePath) {
	}
}
