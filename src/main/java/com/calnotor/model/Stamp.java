/*
 * Holds one stamp placed on an image: its resource id, bitmap, category and slot indices, its
 * position, size, rotation and scale in the edit view, and a pair of direction angles, an angular
 * size and a 3D position vector. Nearly all members are plain accessors. The only derived values
 * are the rotation converted from degrees to radians, and the angular size, which is the base
 * angle times the edit-view scale. The copy constructor takes every non-final field from the
 * source.
 */
package com.calnotor.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.jalnevo.util.Vector3;

public class Stamp {
    private int resid;
    private Bitmap bitmap;
    private int widthPerScale;
    private Rect rect;
    private double initialElevationAngle;
    private double initialHorizontalAngle;

    private final double DEFAULT_ANGLE = 28.0;
    /**
     * Both direction angles start at π/2 radians (90°); the copy constructor then replaces them
     * with the source's values.
     */
    private double horizontalRadDirection = Math.PI / 2.0, verticalRadDirection = Math.PI / 2.0;
    private int posXInEditView, posYInEditView, widthInEditView, heightInEditView;
    /**
     * Rotation is kept in degrees. Scale starts at 0 until set, which makes getStampSizeRad return
     * 0.
     */
    private double rotateAngleInEditView, scaleInEditView;
    private int caterogyInStampArray, positionInStampCategory;

    private Vector3 posInOpenGLCoord;
    private double baseAngleRad;

    final double MAX_SIZE=3;
    final double MIN_SIZE=1;
    final double DEFAULT_SIZE=1;

    final double DIFF_SIZE = 1.05;


    /**
     * Only the indices, resource id and bitmap are set here. The other numeric fields stay 0, and
     * rect and the 3D position stay null until their setters run.
     */
    public Stamp(int caterogyInStampArray, int positionInStampCategory, int resId, Bitmap bitmap){
        this.caterogyInStampArray = caterogyInStampArray;
        this.positionInStampCategory = positionInStampCategory;
        this.resid=resId;
        this.bitmap=bitmap;
    }
    //コピーコンストラクタ
    public Stamp(Stamp that){
        // Copies field by field. Bitmap, rect and posInOpenGLCoord are object references, so the
        // copy shares those objects with the source, and changing one in place affects both
        // stamps.
        this.resid = that.resid;
        this.caterogyInStampArray = that.caterogyInStampArray;
        this.positionInStampCategory = that.positionInStampCategory;
        this.bitmap = that.bitmap;
        this.initialElevationAngle = that.initialElevationAngle;
        this.initialHorizontalAngle = that.initialHorizontalAngle;
        this.rect = that.rect;
        this.widthPerScale = that.widthPerScale;
        this.posXInEditView=that.posXInEditView;
        this.posYInEditView=that.posYInEditView;
        this.widthInEditView=that.widthInEditView;
        this.heightInEditView=that.heightInEditView;
        this.rotateAngleInEditView=that.rotateAngleInEditView;
        this.scaleInEditView=that.scaleInEditView;
        this.posInOpenGLCoord = that.posInOpenGLCoord;
        this.horizontalRadDirection = that.horizontalRadDirection;
        this.verticalRadDirection = that.verticalRadDirection;
        this.baseAngleRad = that.baseAngleRad;
    }
    public Stamp(){
        horizontalRadDirection=Math.PI/2;
        verticalRadDirection=Math.PI/2;
    }

    public int getResid(){
        return this.resid;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bm){
        bitmap = bm;
    }

    public Rect getRect(){
        // Returns the stored instance itself, so a caller that edits it changes this stamp's rect.
        return this.rect;
    }
    public void setRect(Rect r){
        // Stores a copy of the argument, so later changes to the caller's Rect do not reach this
        // stamp.
        this.rect=new Rect(r);
    }

    public int getWidthPerScale(){
        return this.widthPerScale;
    }
    public void setWidthPerScale(int w){
        this.widthPerScale = w;
    }

    public void setPositionInEditView(int posX, int posY, int width, int height){
        this.posXInEditView=posX;
        this.posYInEditView=posY;
        this.widthInEditView=width;
        this.heightInEditView=height;
        update();
    }
    public int getPosXInEditView(){
        return this.posXInEditView;
    }
    public int getPosYInEditView(){
        return this.posYInEditView;
    }

    public int getWidthInEditView(){
        return this.widthInEditView;
    }
    public int getHeightInEditView(){
        return this.heightInEditView;
    }

    public void setRotateAngleInEditView(double angle){
        this.rotateAngleInEditView=angle;
        update();
    }
    public double getScaleInEditView() {
        return this.scaleInEditView;
    }
    public void setScaleInEditView(double scale){
        this.scaleInEditView=scale;
        update();
    }

    public double getHorizontalRadDirection(){
        return this.horizontalRadDirection;
    }
    public double getVerticalRadDirection(){
        return this.verticalRadDirection;
    }
    public double getRotateAngleRad() {
        // Converts degrees to radians as angle/360·2π; for example, 90 gives π/2 ≈ 1.571.
        return rotateAngleInEditView/360*Math.PI*2;
    }
    public double getRotateAngle() {
        return rotateAngleInEditView;
    }
    public double getInitialHorizontalAngle() {
        return initialHorizontalAngle;
    }
    public void setInitialHorizontalAngle(double angle) {
        this.initialHorizontalAngle = angle;
    }
    public double getInitialElevationAngle() {
        return initialElevationAngle;
    }
    public void setInitialElevationAngle(double angle){
        this.initialElevationAngle = angle;
    }


    public double getBaseAngleRad(){
        return this.baseAngleRad;
    }

    public void setBaseAngleRad(double ba){
        this.baseAngleRad=ba;
    }

    public double getStampSizeRad(){
        // Grows linearly with the edit-view scale: a base of 0.2 rad at scale 1.5 gives 0.3 rad,
        // and with the scale never set the result is 0.
        return this.baseAngleRad*this.scaleInEditView;
    }

    public Vector3 getPosInOpenGLCoord(){
        return this.posInOpenGLCoord;
    }
    public void setPosInOpenGLCoord(Vector3 v){
        // Keeps the given vector itself, not a copy.
        this.posInOpenGLCoord=v;
    }

    private void update(){

    }

}
