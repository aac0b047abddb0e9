/*
 * Draws text stamps for the crop screen but holds no stamps of its own. When attached, it finds
 * its sibling CropStampDecorationView, which owns the list and calls this view's drawStamp for
 * each TextStamp. Add, remove, clear and the queries are all forwarded to that sibling. Before
 * attachment, or if the sibling is missing, the mutators do nothing and the queries return null or
 * 0.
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

import java.util.List;

/**
 * Stampを描画する。
 */
public class CropTextDecorationView extends TextDecorationView implements CropDecorator{

	/**
	 * Null before attachment and after detachment.
	 */
	private CropStampDecorationView mCropStampDecorationView;

	public CropTextDecorationView(Context context) {
		super(context);
		setVisibilityFixed(true);
	}

	public CropTextDecorationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibilityFixed(true);
	}

	public CropTextDecorationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVisibilityFixed(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewParent root = getParent();
		if(root instanceof  View) {
			mCropStampDecorationView =
					(CropStampDecorationView)((View) root).findViewById(R.id.sphere_main_crop_stamp);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mCropStampDecorationView = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Stampを追加する。
	 *
	 * @param stamp
	 */
	@Override
	public void addStamp(Stamp stamp){
		// The stamp is silently dropped when the sibling is absent.
		if(mCropStampDecorationView != null) {
			mCropStampDecorationView.addStamp(stamp);
		}
	}

	@Override
	public void removeStamp(Stamp stamp) {
		if(mCropStampDecorationView != null) {
			mCropStampDecorationView.removeStamp(stamp);
		}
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
		float ratio = stamp.getWidthPerScale() * (float) stamp.getScaleInEditView() / (float) bmp.getWidth();
		float angle = (float) stamp.getRotateAngle();

		Rect stampRect = stamp.getRect();

		Matrix matrix = new Matrix();
		// ratioを使って拡大（縮小）し、四角形の中央が原点になるようにピクセル分平行移動する
		matrix.postScale(ratio, ratio);
		// Same transform order as plain stamps: scale, centre on the origin, rotate, then move to
		// the rect centre.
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
		if(mCropStampDecorationView != null) {
			mCropStampDecorationView.clear();
		}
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
		return mCropStampDecorationView != null ? mCropStampDecorationView.getStamp(x,y) : null;
	}

	@Override
	public List<Stamp> getStamps() {
		// Gives null rather than an empty list without the sibling, so callers must check for
		// null.
		return mCropStampDecorationView != null ? mCropStampDecorationView.getStamps() : null;
	}

	@Override
	public int getStampCount() {
		return mCropStampDecorationView != null ? mCropStampDecorationView.getStampCount() : 0;
	}

}
