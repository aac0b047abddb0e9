/*
 * Lists the two video trim kinds, each with a numeric id and a display label, and looks them up by
 * either.
 */
package com.pelvilia.model;

public enum VideoTrimType {

	TRIMMING(0),
	CUT(1);
	
	private static final String[] DESCRIPTIONS = {
													"Trimming",
													"Cut",
													 };
	
	
	private final int mType;

	private VideoTrimType(int type) {
		mType = type;
	}

	public int getTypeId() {
		return mType;
	}

	@Override
	public String toString() {
		// mType indexes DESCRIPTIONS, so ids must stay 0-based and in array order.
		return DESCRIPTIONS[mType];
	}

	
	public static VideoTrimType perse(int typeId) {
		for (VideoTrimType type : VideoTrimType.values()) {
			if( type.mType == typeId ) 
				return type;
		}
		return null;
	}
	
	public static VideoTrimType perse(String typeStr) {
		for (VideoTrimType type : VideoTrimType.values()) {
			if( type.toString().equals(typeStr))
				return type;
		}
		return null;
	}
	
}
