/*
 * Enumerates wipe shapes with numeric ids and display labels; perse maps an id back, returning
 * null for an unknown one.
 */
package com.pelvilia.model;

public enum WipeType {


	NONE(0),
	SQUARE(1),
	RATIO32(2),
	OVAL(3),
	ROUND(4);
	
	private static final String[] DESCRIPTIONS = {
													"None",
													"Square",
													"Ratio",
													"Oval",
													"Round"
												};
	
	private final int mType;

	WipeType(int type) {
		mType = type;
	}
	
	public int getTypeId() {
		return mType;
	}

	@Override
	public String toString() {
		// Indexes DESCRIPTIONS by id, so RATIO32 shows as "Ratio".
		return DESCRIPTIONS[mType];
	}

	public static WipeType perse(int typeId) {
		for (WipeType type : WipeType.values()) {
			if( type.mType == typeId ) 
				return type;
		}
		return null;
	}
	
}
