/*
 * Text field that keeps its text within four lines of at most mMaxLineLength characters each, by
 * inserting line breaks and cutting off the rest. It registers itself as its own TextWatcher on
 * attach and removes itself on detach. After each edit with no input-method composition in
 * progress, finishComposingText rewrites the text and moves the caret to match. On attach it also
 * sets the minimum width of a wrapper layout found in the parent to the shorter screen side.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calnotor.R;

public class DecorationEditText extends EditText implements TextWatcher {
	
	/**
     * 最大行数
     */
    private static final int MAX_LINES = 4;
	
	private HorizontalScrollView mEditTextScrollView;
    /**
     * Set to the shorter of the display's width and height, so it does not change with
     * orientation.
     */
    private int mScreenWidth;
    
    /**
     * １行最大文字数
     */
    private int mMaxLineLength;
	
	public DecorationEditText(Context context) {
        super(context);
        Resources resources = getResources();
        mScreenWidth = resources.getDisplayMetrics().widthPixels;
        final int screenHeight = resources.getDisplayMetrics().heightPixels;
        if (mScreenWidth > screenHeight) {
        	mScreenWidth = screenHeight;
        }
    }

    public DecorationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        mScreenWidth = resources.getDisplayMetrics().widthPixels;
        final int screenHeight = resources.getDisplayMetrics().heightPixels;
        if (mScreenWidth > screenHeight) {
        	mScreenWidth = screenHeight;
        }
    }

    public DecorationEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();
        mScreenWidth = resources.getDisplayMetrics().widthPixels;
        final int screenHeight = resources.getDisplayMetrics().heightPixels;
        if (mScreenWidth > screenHeight) {
        	mScreenWidth = screenHeight;
        }
    }
    
    /**
     * １行最大文字数
     */
    public void setMaxLineLength(int maxLineLength) {
    	this.mMaxLineLength = maxLineLength;
    }
    
    /**
     * Walks the text line by line and breaks any line longer than mMaxLineLength. On the fourth
     * line no break is added, and everything past pos is dropped. Example with a limit of 5:
     * "abcdefg" becomes "abcde\nfg", and a caret at 7 moves to 8 because it was at or after the
     * inserted break.
     */
    void finishComposingText() {
        final Editable editor = getText();
        
        final int editorLength = editor.length();
        int selection = getSelectionEnd();
        
        if(editorLength > 0) {
            final StringBuilder builder = new StringBuilder(editor);
              //行数を数えながら、長すぎる行を折り返す
              int pos = 0;
              int line = 0;
              while(line < MAX_LINES && pos < builder.length() ) {
                    int nextEL = builder.indexOf("\n",pos);
                    if(nextEL < 0)nextEL = builder.length();
                    line++;
                    if(nextEL > pos + mMaxLineLength ) {
                          nextEL = pos + mMaxLineLength;
                          if(line < MAX_LINES) {
                                builder.replace(nextEL, nextEL, "\n");
                                if(selection >= nextEL) {
                                       selection++;}
                          }
                    }
                    // Steps past the newline, except on the last allowed line or at the total cap.
                    // The cap is four full lines plus three newlines, which is 43 for a limit of
                    // 10. A newline that is not stepped past lies beyond pos and is cut off.
                    if(line < MAX_LINES && nextEL < Math.min(builder.length(), (mMaxLineLength + 1) * MAX_LINES - 1)) {
                          nextEL++;
                    }
                    pos = nextEL;
             }
             // setText fires afterTextChanged again. This comparison keeps text that already fits
             // from being set again.
             if( builder.length() != editorLength || pos != editorLength) {
                    builder.setLength(pos);
                    // Keeps the caret within the shortened text.
                    int newSelection = selection < pos ? selection : pos;
                    setText(builder);
                    setSelection(newSelection);
              }
         }

    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        if(parent instanceof View) {
               View parentView = (View)parent;
               // Both views are looked up by id among the parent's descendants. If the wrapper is
               // missing, it is skipped.
               mEditTextScrollView = (HorizontalScrollView)parentView.findViewById(R.id.sphere_main_edit_text_scroll);

               LinearLayout wrapper = (LinearLayout)parentView.findViewById(R.id.sphere_main_edit_text_wrapper);
               if(wrapper !=null ) {
               	wrapper.setMinimumWidth(mScreenWidth);
               }
        }
        // Paired with the removal in onDetachedFromWindow, so a reattached view is not registered
        // twice.
        addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mEditTextScrollView = null;
        removeTextChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        // Needed by TextWatcher interface
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Needed by TextWatcher interface
    }

    @Override
    public void afterTextChanged(Editable text) {
    	 // A span flagged as composing means the input method is still composing. Wrapping at that
    	 // point would break the composition, so the rewrite waits until the text is committed.
    	 final Object[] spans = text.getSpans(0, text.length(), Object.class);
         boolean composing = false;
         if (spans != null) {
	         for (final Object span : spans) {
	             if ((text.getSpanFlags(span) & Spannable.SPAN_COMPOSING) == Spannable.SPAN_COMPOSING) {
	                 composing = true;
	             }
	             if (composing) {
	                 break;
	             }
	         }
         }
         if(!composing) {
        	finishComposingText();
         }
    }
}
