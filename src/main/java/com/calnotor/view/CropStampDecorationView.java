/*
 * Owns the single ordered stamp list for the crop screen and draws plain stamps itself. When
 * attached, it looks up its sibling CropTextDecorationView by id and hands it text stamps to draw.
 * That sibling forwards its own add, remove and query calls back here, so both views work on this
 * one list.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.calnotor.R;
import com.calnotor.edit.CropDecorator;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;

import java.util.List;
import java.util.Stack;

/**
 * Stampを描画する。
 */
public class CropStampDecorationView extends StampDecorationView implements CropDecorator{

	/**
	 * Insertion order is drawing order: later stamps are painted on top and getStamp finds them
	 * first.
	 */
	private Stack<Stamp> mStamps = new Stack<Stamp>();
	private CropTextDecorationView mCropTextDecorationView;

	public CropStampDecorationView(Context context) {
		super(context);
		setVisibilityFixed(true);
	}

	public CropStampDecorationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibilityFixed(true);
	}

	public CropStampDecorationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVisibilityFixed(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// If the parent is not a View, the sibling reference stays unset, and text stamps can only
		// be drawn while it is set.
		ViewParent root = getParent();
		if(root instanceof  View) {
			mCropTextDecorationView =
					(CropTextDecorationView)((View) root).findViewById(R.id.sphere_main_crop_text);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropped on detach so this view no longer holds the sibling.
		mCropTextDecorationView = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for(Stamp stamp : mStamps) {
			// Compares exact classes, so a Stamp subclass other than TextStamp is not drawn.
			Class stampClass = stamp.getClass();
			if(stampClass == Stamp.class) {
				drawStamp(canvas, stamp);
			} else if (stampClass == TextStamp.class) {
				mCropTextDecorationView.drawStamp(canvas, stamp);
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Stampを追加する。
	 *
	 * @param stamp
	 */
	@Override
	public void addStamp(Stamp stamp){
		mStamps.add(stamp);
		// Requests a redraw so onDraw shows the change.
		invalidate();
	}

	@Override
	public void removeStamp(Stamp stamp) {
		mStamps.remove(stamp);
		invalidate();
	}

	/**
	 * Stampを描画する。
	 *
	 * @param canvas
	 * @param stamp 描画するStamp
	 */
	@Override
	public void drawStamp(Canvas canvas, Stamp stamp){
		Bitmap bmp = stamp.getBitmap();
		//前画面からの縮尺に、画面と画像の解像度の比を掛ける
		float ratio = getObjectWidth() * (float) stamp.getScaleInEditView() / (float) bmp.getWidth();
		float angle = (float) stamp.getRotateAngle();

		Rect stampRect = stamp.getRect();

		Matrix matrix = new Matrix();
		// ratioを使って拡大（縮小）し、四角形の中央が原点になるようにピクセル分平行移動する
		matrix.postScale(ratio, ratio);
		// Matrix post operations apply in order: scale, move the rect centre to the origin, rotate
		// about the origin, then move to the rect centre. The halves use integer division, so a
		// width of 101 shifts by 50.
		matrix.postTranslate(-stampRect.width() / 2, -stampRect.height() / 2);
		matrix.postRotate(angle);
		// 中心のあるべきピクセルに移動する
		matrix.postTranslate(stampRect.centerX(), stampRect.centerY());
		canvas.drawBitmap(bmp, matrix, null);
	}

	/**
	 * Stampを全て削除する。
	 */
	@Override
	public void clear(){
		// Does not invalidate, so the cleared state appears only at the next redraw.
		mStamps.clear();
	}

	/**
	 * 指定された場所にあるStampを取得する。
	 * 重なっている場合は後から追加したものを取得する。
	 * 見つからない場合はnullを返す。
	 *
	 * @param x 画面上のx座標
	 * @param y 画面上のy座標
	 * @return 指定した場所にあるStamp。存在しない場合はnull。
	 */
	@Override
	public Stamp getStamp(float x, float y) {
		for ( int i = mStamps.size() - 1; i >= 0; i-- ){
			Stamp stamp = mStamps.get(i);
			Rect rect = stamp.getRect();
			float rotateAngle = (float) stamp.getRotateAngle();
			if ( rect != null ) {
				// Stamps without a rect are skipped. The touch point is truncated to ints before
				// being tested against the rect rotated by the stamp's angle.
				if (contains(rect, rotateAngle, (int) x, (int) y)) {
					return stamp;
				}
			}
		}
		return null;
	}

	@Override
	public List<Stamp> getStamps() {
		// Returns the live stack, so changes made by the caller alter what gets drawn.
		return mStamps;
	}

	@Override
	public int getStampCount() {
		return mStamps.size();
	}

}
