/*
 * Finds which currently shown row of the list lies under a point by testing each child's hit
 * rectangle, which is in the list's own coordinates.
 */
package com.jalnevo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HitRectListView extends ListView {
	
	public HitRectListView(Context context) {
		super(context);
	}
	
	public HitRectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HitRectListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns an index among the attached children, not an adapter position, or -1 when no child
	 * contains the point; the first match wins.
	 */
	public int getTouchChildIndex(int touchingX, int touchingY) {
		int touchingChildIndex = -1;
		int childCount = this.getChildCount();
		for(int i = 0; i < childCount; i++){
			View child = this.getChildAt(i);
			Rect r = new Rect();
			child.getHitRect(r);
			if(r.contains(touchingX, touchingY)) {
				touchingChildIndex = i;
				break;
			}
		}
		return touchingChildIndex;
	}
	

}
