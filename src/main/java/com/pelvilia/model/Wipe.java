/*
 * Holds one wipe's state: which category entry it came from, its image, its placement and rotation
 * in the edit view, and the angles and position used for OpenGL rendering. Edit-view degrees
 * become radians in getRotateAngleRad, and getWipeSizeRad multiplies the base angle by the
 * edit-view scale, so both results depend on values set earlier through the setters.
 */
package com.pelvilia.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.jalnevo.util.Vector3;

public class Wipe {

	private int caterogyInWipeArray; 
	private int positionInWipeCategory; 
	private int resid;
	private Bitmap bitmap;
	
	/**
	 * These are set only through setters, and only the copy constructor gives them a value, so
	 * they start at 0.
	 */
	private double initialElevationAngle;
	private double initialHorizontalAngle;
	
	private Rect rect;
	private int widthPerScale;
	
	// Edit View Transformation
	private int		posXInEditView;
	private int		posYInEditView;
	private int 	widthInEditView;
	private int 	heightInEditView;
	/**
	 * Kept in degrees; getRotateAngleRad converts on read.
	 */
	private double 	rotateAngleInEditView;
	private double 	scaleInEditView;

	// OpenGL transformation
	private Vector3 posInOpenGLCoord;
	
	private double horizontalRadDirection;
	private double verticalRadDirection;

	/**
	 * getWipeSizeRad multiplies this by scaleInEditView; both start at 0 until set, so the size is
	 * 0 before then.
	 */
	private double baseAngleRad;
	
	// wipe size
	final double MAX_SIZE = 3.;
	final double MIN_SIZE = 1.;
	private final double DEFAULT_ANGLE = 28.;
	final double DEFAULT_SIZE = 1.;
	final double DIFF_SIZE = 1.05;

	
	/**
	 * Both directions start at a quarter turn (π/2); the other constructors run this first.
	 */
	public Wipe() {
		horizontalRadDirection = Math.PI /2.;
		verticalRadDirection = Math.PI /2.;
	}
	
	public Wipe(int category, int position, int resid, Bitmap bitmap) {
		this();
		this.caterogyInWipeArray = category;
		this.positionInWipeCategory = position;
		this.resid = resid;
		this.bitmap = bitmap;
	}
	
	// copy
	public Wipe(Wipe src) {

		// This is a shallow copy: bitmap, rect and posInOpenGLCoord are shared with src, so
		// changing that Rect through getRect or that Vector3 in place shows in both wipes.
		this();
		
		this.resid = src.resid;
		this.caterogyInWipeArray = src.caterogyInWipeArray; 
		this.positionInWipeCategory = src.positionInWipeCategory; 
		this.bitmap = src.bitmap;
		
		this.initialElevationAngle = src.initialElevationAngle;
		this.initialHorizontalAngle = src.initialHorizontalAngle;
		
		this.rect = src.rect;
		this.widthPerScale = src.widthPerScale;
		
		// Edit View Transformation
		this.posXInEditView = src.posXInEditView;
		this.posYInEditView = src.posYInEditView;
		this.widthInEditView = src.widthInEditView;
		this.heightInEditView = src.heightInEditView;
		this.rotateAngleInEditView = src.rotateAngleInEditView;
		this.scaleInEditView = src.scaleInEditView;

		// OpenGL transformation
		this.posInOpenGLCoord = src.posInOpenGLCoord;
		
		this.horizontalRadDirection = src.horizontalRadDirection;
		this.verticalRadDirection = src.verticalRadDirection;

		this.baseAngleRad = src.baseAngleRad;
		
	}
	
	
	public int getResid() {
		return resid;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bmp) {
		 bitmap = bmp;
	}
	
	public Rect getRect() {
		return rect;
	}
	public void setRect(Rect rc) {
		// The Rect is copied here, unlike in the copy constructor, so later edits to rc do not
		// reach this wipe.
		rect = new Rect(rc);
	}

	public int getWidthPerScale() {
		return widthPerScale;
	}
	public void setWidthPerScale(int width) {
		widthPerScale = width;
	}
	
	// Edit View Transformation 
	public void setPositionInEditView(int x, int y, int w, int h) {
		posXInEditView = x;
		posYInEditView = y;
		widthInEditView = w;
		heightInEditView = h;
		
		update();
	}
	public int getPosXInEditView() {
		return posXInEditView;
	}
	public int getPosYInEditView() {
		return posYInEditView;
	}
	public int getWidthInEditView() {
		return widthInEditView;
	}
	public int getHeightInEditView() {
		return heightInEditView;
	}
	
	public void setRotateAngleInEditView(double angle) {
		rotateAngleInEditView = angle;
		
		update();
	}
	
	public double getScaleInEditView() {
		return scaleInEditView;
	}
	public void setScaleInEditView(double scale) {
		scaleInEditView = scale;
		
		update();
	}

	private void update() {
	}

	public double getHorizontalRadDirection() {
		return horizontalRadDirection;
	}

	public double getVerticalRadDirection() {
		return verticalRadDirection;
	}

	public double getRotateAngleRad() {
		// Converts degrees to radians: 90 gives 90/360*2π = π/2.
		return rotateAngleInEditView / 360. * 2. * Math.PI;
	}

	public double getRotateAngle() {
		return rotateAngleInEditView;
	}
	
	public double getInitialHorizontalAngle() {
		return initialHorizontalAngle;
	}
	public void setInitialHorizontalAngle(double initialHorizontalAngle) {
		this.initialHorizontalAngle = initialHorizontalAngle;
	}
	
	public double getInitialElevationAngle() {
		return initialElevationAngle;
	}
	
	public void setInitialElevationAngle(double initialElevationAngle) {
		this.initialElevationAngle = initialElevationAngle;
	}

	public double getBaseAngleRad() {
		return baseAngleRad;
	}

	public void setBaseAngleRad(double radian) {
		this.baseAngleRad = radian;
	}

	public double getWipeSizeRad() {
		// Angular size grows linearly with scale: a base of 0.5 rad at scale 2.0 gives 1.0 rad.
		return baseAngleRad * scaleInEditView;
	}

	public Vector3 getPosInOpenGLCoord() {
		return posInOpenGLCoord;
	}

	public void setPosInOpenGLCoord(Vector3 posInOpenGLCoord) {
		this.posInOpenGLCoord = posInOpenGLCoord;
	}
	
}
