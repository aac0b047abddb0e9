/*
 * Holds one on-screen caption's timing, placement and text styling, and converts it between an
 * editor TextStamp, a TelopModel built with a bitmap, and a JSONObject. captureTextStamp reads a
 * stamp into the fields and updateTextStamp writes them back. In both, the caption's center is
 * kept as an offset from the middle of mScreenSize, so the screen size must be set before either
 * call for that offset to be screen-relative. The same fields feed createTelopModel and
 * updateTelopModel, and toJson/fromJson round-trip them, mapping the typeface through FontManager
 * by font name.
 */
package com.pelvilia.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Size;

import com.calnotor.model.TextStamp;
import com.calnotor.model.TextStamp.TextAlignment;
import com.calnotor.model.TextStamp.TextStyle;
import com.calnotor.utils.FontManager;
import com.bellatra.theta.movie.TelopModel;

import org.json.JSONObject;

public class Telop {

	
	public final static int TELOP_DURATION_MIN = 500;
	
	/**
	 * Shared by all instances: each constructor bumps it and takes the new value as mId, so ids
	 * start at 1 and rise with every Telop made, including clones and fromJson results.
	 */
	private static int _counter = 0;

	private static final String KEY_START_TIME = "StartTime";
	private static final String KEY_DURATION_TIME = "DurationTime";
	private static final String KEY_TELOP_CENTER_X = "CenterX";
	private static final String KEY_TELOP_CENTER_Y = "CenterY";
	private static final String KEY_TELOP_SIZE = "TelopSize";
	private static final String KEY_SCREEN_SIZE = "ScreenSize";
	private static final String KEY_TELOP_ANGLE = "Angle";
	private static final String KEY_TEXT = "Text";
	private static final String KEY_TEXT_SPACE = "TextSpace";
	private static final String KEY_TEXT_SCALE = "TextScale";
	private static final String KEY_TEXT_SIZE = "TextSize";
	private static final String KEY_TEXT_ALIGNMENT = "TextAlignment";
	private static final String KEY_TEXT_COLOR = "TextColor";
	private static final String KEY_TEXT_BACKGROUND_COLOR = "TextBackgroundColor";
	private static final String KEY_TEXT_FONT = "TextFont";
	private static final String KEY_TEXT_STYLE = "TextStyle";
	


	private int	mId;
	private int mStart;
	private int mDuration;
	/**
	 * Offset of the caption's center from the screen center, not an absolute position.
	 */
	private Point  mCenter = new Point(0,0);
	private Size mSize = new Size(0, 0);
	private Size mScreenSize = new Size(0, 0);
	private float mAngle;
	private String mText = "";
	/**
	 * Letter spacing in hundredths: TextStamp holds it as a float, so 0.25 there is 25 here.
	 */
	private int	mTextSpace = 0;
	
	private double scaleInEditView;
	private int textSize;
	
	// Model
	private TelopModel	mTelopModel;
	private TextStamp mTextStamp;
	
	// Text style
	private TextAlignment mTextAlignment = TextAlignment.CENTER;
	private int mTextColor = Color.WHITE;
	private int mTextBackgrondColor = 0xFF626262;
	private Typeface mTypeface = Typeface.DEFAULT;
	private TextStyle mTextStyle = TextStyle.NORMAL;
	
	public Telop() {
		_counter++;
		mId = _counter;
		mTextStamp = new TextStamp();
	}
	
	/**
	 * Fields are filled from textStamp at once; mScreenSize is still 0x0 at this point, so the
	 * stored center equals the rect's absolute center, e.g. a rect centered at (960, 540) gives
	 * mCenter (960, 540).
	 */
	public Telop(TextStamp textStamp) {
		_counter++;
		mId = _counter;
		mTextStamp = textStamp;
		
		captureTextStamp(textStamp);
	}
	
	/**
	 * Cloning the stamp first lets the constructor fill alignment, colors, typeface and style from
	 * the copy; copy then overwrites timing, text, geometry, scale, text size and spacing with
	 * this object's values. mTelopModel is not carried over.
	 */
	@Override
	public Telop clone() {
		
		TextStamp txtStamp = mTextStamp.clone();
		Telop dst = new Telop(txtStamp);
		copy(dst);
		
		return dst;
	}
	
	/**
	 * Only the listed fields are copied; style fields, mId, the stamp and mTelopModel keep dst's
	 * values. mTextSpace is assigned directly, so dst's stamp spacing is not touched as
	 * setTextSpace would do.
	 */
	public void copy(Telop dst) {
		dst.setStart( mStart );
		dst.setDuration(mDuration);
		dst.setText(mText);
		dst.setSize(mSize);
		dst.setCenter(mCenter);
		dst.setAngle(mAngle);
		dst.setScreenSize(mScreenSize);
		dst.setScaleInEditView(scaleInEditView);
		dst.setTextSize(textSize);
		dst.mTextSpace = mTextSpace;
		
	}
	
	public int getId() {
		return mId;
	}
	
	public TextStamp getTextStamp() {
		return mTextStamp;
	}
	
	public TelopModel getTelopModel() {
		return mTelopModel;
	}
	public void setTelopModel(TelopModel telopModel) {
		mTelopModel = telopModel;
	}
	
	public int getStart() {
		return mStart;
	}
	public void setStart(int start) {
		mStart = start;
	}
	public int getDuration() {
		return mDuration;
	}
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public void setCenter(Point pos) {
		// A copy is kept because Point is mutable, though getCenter hands out the stored instance
		// itself.
		mCenter = new Point(pos);
	}
	public void setCenter(int x, int y) {
		mCenter = new Point(x, y);
	}
	
	public Point getCenter() {
		return mCenter;
	}
	
	public Size getSize() {
		return mSize;
	}
	public void setSize(Size size) {
		mSize = new Size(size.getWidth(), size.getHeight());
	}
	public void setSize(int width, int height) {
		mSize = new Size(width, height);
	}
	
	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float angle) {
		mAngle = angle;
	}

	public Size getScreenSize() {
		return mScreenSize;
	}
	public void setScreenSize(Size size) {
		mScreenSize = size;
	}
	public void setScreenSize(int width, int height) {
		mScreenSize = new Size(width, height);
	}
	
	public void setText(String text) {
		mText= new String(text);
	}
	public String getText() {
		return new String(mText);
	}
	
	public double getScaleInEditView() {
		return scaleInEditView;
	}
	public void setScaleInEditView(double scaleInEditView) {
		this.scaleInEditView = scaleInEditView;
	}
	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	public int getTextSpace() {
		return mTextSpace;
	}
	public void setTextSpace(int textSpace) {
		mTextSpace = textSpace;
		
		// Unlike the other setters, this one also pushes the value into the attached stamp,
		// dividing by 100 to get the float spacing back, e.g. 25 becomes 0.25.
		TextStamp textStamp = getTextStamp();
		if (textStamp != null) {
			textStamp.setTextSpace(mTextSpace / 100.0f);
		}

	}
	
	public TextAlignment getTextAlignment() {
		return mTextAlignment;
	}
	public void setTextAlignment(TextAlignment textAlignment) {
		mTextAlignment = textAlignment;
	}
	
	public int getTextColor() {
		return mTextColor;
	}
	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}
	
	public int getTextBackgroundColor() {
		return mTextBackgrondColor;
	}
	public void setTextBackgroundColor(int color) {
		mTextBackgrondColor = color;
	}
	
	public Typeface getTypeface() {
		return mTypeface;
	}
	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}
	
	public TextStyle getTextStyle() {
		return mTextStyle;
	}
	public void setTextStyle(TextStyle style) {
		mTextStyle = style;
	}
	
	/**
	 * A null stamp text becomes empty, and a null rect leaves size and center as they were.
	 */
	public void captureTextStamp(TextStamp textStamp) {
		mText = textStamp.getTextString();
		if (mText == null) mText = "";
		
		Rect rect = textStamp.getRect();
		if (rect != null) {
			int width = rect.width();
			int height = rect.height();
			int centerX = rect.centerX();
			int centerY = rect.centerY();

			// The center is stored relative to the screen middle: with a 1920x1080 screen and a
			// rect centered at (860, 590), mCenter becomes (-100, 50).
			int screenCX = mScreenSize.getWidth() / 2;
			int screenCY = mScreenSize.getHeight() / 2;
			
			setSize(width, height);
			setCenter(centerX - screenCX,  centerY - screenCY);
			
		} // end of (rect != null)
		
		 scaleInEditView = textStamp.getScaleInEditView();
		 textSize = textStamp.getTextSize();
		 mAngle = (float)textStamp.getRotateAngle();
	
		 float textSpace = textStamp.getTextSpace();
		 // The cast truncates toward zero, so a spacing of 0.257 is stored as 25 and reads back as
		 // 0.25.
		 mTextSpace = (int)(textSpace * 100);
		 
		 mTextAlignment = textStamp.getTextAlignment();
		 mTextColor = textStamp.getTextColor();
		 mTextBackgrondColor = textStamp.getBackgroundColor();
		 mTypeface = textStamp.getTypeface();
		 mTextStyle = textStamp.getTextStyle();
	}


	public void updateTextStamp(TextStamp textStamp) {
		
		textStamp.setTextString(mText);
		
		int width = mSize.getWidth();
		int height  = mSize.getHeight();
		int screenCX = mScreenSize.getWidth() / 2;
		int screenCY = mScreenSize.getHeight() / 2;
		
		// The rect is built around the screen center and then shifted by mCenter: screen
		// 1920x1080, size 200x100 and center (-100, 50) give (860, 490, 1060, 590), offset to
		// (760, 540, 960, 640). Halving uses integer division, so an odd width of 201 yields a
		// rect 200 wide.
		Rect textRect = new Rect(screenCX - width/2,  screenCY - height/2, screenCX + width/2,  screenCY + height/2);
		textRect.offset(mCenter.x, mCenter.y);
		textStamp.setRect( textRect );
		textStamp.setRotateAngleInEditView(mAngle);
		textStamp.setScaleInEditView(scaleInEditView);	
		textStamp.setTextSize(textSize);
		textStamp.setTextSpace(mTextSpace / 100.0f);
		textStamp.setTextAlignment(mTextAlignment);
		textStamp.setTextColor(mTextColor);
		textStamp.setBackgroundColor(mTextBackgrondColor);
		textStamp.setTypeface(mTypeface);
		textStamp.setTextStyle(mTextStyle);
		
	}
	
	
	public void updateTelopModel(TelopModel telopModel, Bitmap bitmap) {

		telopModel.setAngle(mAngle);
		telopModel.setSize(mSize);
		telopModel.setCenter(mCenter);
		telopModel.setScreenSize(mScreenSize);
		
		// A null bitmap keeps the model's current image; start and duration are not refreshed
		// here.
		if (bitmap != null) {
			telopModel.setBitmap(bitmap);
		}

	}

		
	/**
	 * Center goes in as the screen-relative offset alongside the screen width and height; unlike
	 * updateTelopModel, timing is included.
	 */
	public TelopModel createTelopModel(Bitmap bitmap) {
		
		TelopModel ret = new TelopModel(bitmap ,
										mCenter.x,
										mCenter.y,
										mSize.getWidth(), 
										mSize.getHeight(), 
										mAngle,
										mStart,
										mDuration,
										mScreenSize.getWidth(),
										mScreenSize.getHeight());
		
		return ret;
	}
	
	/**
	 * Sizes are saved as Size.toString text ("WxH") so that Size.parseSize in fromJson can read
	 * them back. Any exception, such as a null style field, is printed and null is returned.
	 */
	public JSONObject toJson(Context context) {

		try {
			JSONObject json = new JSONObject();
			json.put(KEY_START_TIME, mStart);
			json.put(KEY_DURATION_TIME, mDuration);
			json.put(KEY_TELOP_CENTER_X, mCenter.x);
			json.put(KEY_TELOP_CENTER_Y, mCenter.y);
			json.put(KEY_TELOP_SIZE, mSize.toString());
			json.put(KEY_SCREEN_SIZE, mScreenSize.toString());
			json.put(KEY_TELOP_ANGLE, mAngle);
			json.put(KEY_TEXT, mText);
			json.put(KEY_TEXT_SPACE, mTextSpace);
			json.put(KEY_TEXT_SCALE, scaleInEditView);
			json.put(KEY_TEXT_SIZE, textSize);
			json.put(KEY_TEXT_ALIGNMENT, mTextAlignment.getLabel());
			json.put(KEY_TEXT_COLOR, mTextColor);
			json.put(KEY_TEXT_BACKGROUND_COLOR, mTextBackgrondColor);
			json.put(KEY_TEXT_STYLE, mTextStyle.getLabel());
			
			
			FontManager fm = FontManager.getInstance(context);
			int index = fm.getIndex(mTypeface);
			// A typeface FontManager cannot find is saved under the name of font 0, and fromJson
			// likewise falls back to font 0 for an unknown name.
			String fontName = (index<0) ? fm.getFontName(0) : fm.getFontName(index);
			json.put(KEY_TEXT_FONT, fontName);
			
			return json;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Values go through the setters onto a fresh Telop with its own new stamp, so setTextSpace
	 * also writes the spacing into that stamp. A missing or mistyped key makes a getter throw, and
	 * the whole load then returns null rather than a partial Telop.
	 */
	public static Telop fromJson(JSONObject json, Context context) {
		Telop data = new Telop();
		
		try {
			
			data.setStart(json.getInt(KEY_START_TIME));
			data.setDuration(json.getInt(KEY_DURATION_TIME));
			data.setCenter(json.getInt(KEY_TELOP_CENTER_X), 
						json.getInt(KEY_TELOP_CENTER_Y));
			
			data.setSize(Size.parseSize(json.getString(KEY_TELOP_SIZE)));
			data.setScreenSize(Size.parseSize(json.getString(KEY_SCREEN_SIZE)));
			data.setAngle((float)json.getDouble(KEY_TELOP_ANGLE));
			data.setText(json.getString(KEY_TEXT));
			data.setTextSpace(json.getInt(KEY_TEXT_SPACE));
			data.setScaleInEditView(json.getDouble(KEY_TEXT_SCALE));
			data.setTextSize(json.getInt(KEY_TEXT_SIZE));
			data.setTextAlignment(TextAlignment.perse(json.getString(KEY_TEXT_ALIGNMENT)));
			data.setTextColor(json.getInt(KEY_TEXT_COLOR));
			data.setTextBackgroundColor(json.getInt(KEY_TEXT_BACKGROUND_COLOR));
			data.setTextStyle(TextStyle.perse(json.getString(KEY_TEXT_STYLE)));
			
			String fontName = json.getString(KEY_TEXT_FONT);
			FontManager fm = FontManager.getInstance(context);
			int index = fm.getIndex(fontName);
			Typeface typeface = (index < 0)? fm.getTypeface(0) : fm.getTypeface(index);
			data.setTypeface(typeface);

			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
}
