/*
 * Wraps an album image with the placement used to morph it: a 2D position, a scale and a
 * horizontal sight offset. In position space, x from -1 to 1 maps to image x from 0 to 1, and y
 * maps to 0.5 - y. The sight offset is subtracted from x and the result wrapped once before
 * conversion. getImageFile copies the URI content to a temp file once and caches it.
 */
package com.calnotor.model.morphing;

import android.content.Context;
import android.net.Uri;

import com.jalnevo.util.Vector2;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SelectedImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * アルバムから選択された画像
 */

public class MorphingItem
{
    @SuppressWarnings("unused")
    private static final String TAG = MorphingItem.class.getSimpleName();

    private static final int DIV_POINT_AREA = 8;



    private final SelectedImage mSelectedImage;

    private Vector2 mPosition;

    /**
     * ミニチュア化時のスケール
     */
    private float mScale;

    private File mTempImageFile;
    private float mSightPositionX = 0;

    private File sourceImage;//imageuri to file;

    public MorphingItem(MorphingItem that)
    {
        mSelectedImage = that.mSelectedImage;
        // Position is cloned, so moving the copy leaves the original in place; the image, temp
        // file and cached source file stay shared.
        mPosition = that.getPosition().clone();
        mScale = that.getScale();
        mTempImageFile = that.mTempImageFile;
        mSightPositionX = that.mSightPositionX;

        sourceImage=that.sourceImage;
    }

    public MorphingItem(SelectedImage img)
    {
        mSelectedImage = img;

        mPosition = new Vector2(0,0);
        // New items start at (0, 0) with scale 0.3.
        mScale = 0.3f;
    }

    public Uri getImageUri(){
        return mSelectedImage.getFileUri();
    }

    public File getImageFile(Context context){

        if(sourceImage != null) return sourceImage;

        final Uri imageUri = mSelectedImage.getFileUri();
        if(UriUtil.uriFileExists(context, imageUri)){
            // Each copy writes a new file with a random UUID name and a .JPG suffix. If the URI is
            // missing or the copy fails, null is returned and nothing is cached, so a later call
            // tries again.
            final File copiedFile = FileUtil.getTempFile(context, UUID.randomUUID().toString() + ".JPG");
            if(FileUtil.copyContent(context, imageUri, copiedFile)){
                sourceImage = copiedFile;
            } else return null;
        } else {
            return null;
        }
        return sourceImage;
    }

    public Vector2 getPosition()
    {
        return mPosition;
    }

    public void setPosition(Vector2 pos)
    {
        mPosition = pos;
    }

    public Vector2 getPositionForImage(){
        double imgX, imgY;
        imgX = positionX2ImageX(mPosition.x - mSightPositionX);
        imgY = positionY2ImageY(mPosition.y);
        // Wraps by only one unit: x 0.8 with sight -0.6 gives 1.4, then image x 1.2, which wraps
        // to 0.2.
        if(imgX>1.0){
            imgX=imgX-1.0;
        }else if(imgX<0){
            imgX=imgX+1.0;
        }
        return new Vector2(imgX,imgY);
    }


    public float getScale()
    {
        return mScale;
    }

    public void setScale(float scale)
    {
        mScale = scale;
    }

    public File getTempImageFile()
    {
        return mTempImageFile;
    }

    public void setTempImageFile(File file)
    {
        mTempImageFile = file;
    }

    public float getSightPositionX()
    {
        return mSightPositionX;
    }

    public void setSightPositionX(float x)
    {
        mSightPositionX = x;
    }
    
    public float[] getMorphingPositions()
    {
        final float[] positions = new float[DIV_POINT_AREA * 2];

        // (mScale/2, 0) を 45度ずつ回転した8点を、視点補正した位置へ平行移動する
        Vector2 pos = new Vector2(mScale/2,0);
        double pX = mPosition.x - mSightPositionX;
        if(pX>1.0){
            // Shifts by 2 to bring x back into -1..1: pX 1.4 becomes -0.6.
            pX=pX+(-1)-1.0;
        }else if(pX<-1.0){
            pX=pX+1.0+1.0;
        }
        Vector2 translatePos =new Vector2(pX, mPosition.y);
        for(int i = 0; i < DIV_POINT_AREA; i++)
        {
            // The step angle is 360/8/180·π = π/4. With scale 0.3 at (0, 0) and no sight offset,
            // point 0 is (0.15, 0), which lands at image (0.575, 0.5).
            Vector2 point = pos.rotate(360.0/DIV_POINT_AREA/180.0*Math.PI * i).translate(translatePos);

            positions[i*2+0] = (float)positionX2ImageX(point.x);
            positions[i*2+1] = (float)positionY2ImageY(point.y);
        }

        return positions;
    }

    private double positionX2ImageX(double x)
    {
        return (x + 1.0f)/2.0f;
    }

    private double positionY2ImageY(double y)
    {
        return 0.5f - y;
    }

    public SelectedImage getSelectedImage() {
        return mSelectedImage;
    }

    public static List<MorphingItem> cloneList(List<MorphingItem> items)
    {
        final List<MorphingItem> clonedItems = new ArrayList<>();
        // Each item goes through the copy constructor, so positions are independent; a null list
        // throws NullPointerException.
        for(MorphingItem item : items)
        {
            clonedItems.add(new MorphingItem(item));
        }
        return clonedItems;
    }
}
