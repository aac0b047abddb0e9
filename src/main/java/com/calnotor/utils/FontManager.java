/*
 * Holds the selectable fonts as three parallel arrays, loaded from one typed-array resource whose
 * entries point to title, asset-path and name arrays by position. One shared instance is created
 * lazily and is reloaded when the default locale differs from the one captured at class load, so
 * localized titles and names can follow a language change. Every lookup uses the same index across
 * the three arrays, and each getIndex overload maps a Typeface or a name back to that index.
 */
package com.calnotor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;

import com.calnotor.R;

import java.util.Locale;

public class FontManager {
    private String[] sFontTitles;
    private String[] sFontNames;
    private Typeface[] sTypefaces;
    private static FontManager sSingleton; // singleton pattern
    private static String sLocale = Locale.getDefault().toString();
    private enum ArrayType {
        /**
         * These are the positions of the sub-array references inside the font_array resource.
         */
        TITLE(0),  PATH(1), NAME(2);
        private final int index;
        ArrayType(int index){
            this.index = index;
        }
    }
    FontManager(Context context){
        loadFontsArray(context);
    }

    /**
     * The context is only used for loading and is not stored, so the instance keeps no reference
     * to it.
     */
    public static FontManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new FontManager(context);
        }
        if (!sLocale.equals(Locale.getDefault().toString())) {
            sSingleton.loadFontsArray(context);
        }
        return sSingleton;
    }

    private void loadFontsArray(Context context) {
        Resources resources = context.getResources();

        TypedArray typedArray = resources.obtainTypedArray(R.array.font_array);
        //Typeface definitions
        String[] sTypeFacePath = resources.getStringArray(typedArray.getResourceId(ArrayType.PATH.index, 0));
        if(sTypeFacePath != null) {
            sTypefaces = new Typeface[sTypeFacePath.length];
            // Slots 0 and 1 hold built-in faces whatever their path entries say, so the path array
            // needs at least two entries. From index 2 on, each path is loaded from assets.
            sTypefaces[0] = Typeface.DEFAULT;
            sTypefaces[1] = Typeface.DEFAULT_BOLD;
            for (int i = 2; i < sTypeFacePath.length; ++i) {
                sTypefaces[i] = Typeface.createFromAsset(context.getAssets(), sTypeFacePath[i]);
            }
            //font title and font name definitions
            sFontTitles = resources.getStringArray(typedArray.getResourceId(ArrayType.TITLE.index, 0));
            sFontNames = resources.getStringArray(typedArray.getResourceId(ArrayType.NAME.index, 0));
        }
        // The TypedArray goes back to the resource system here and is not touched afterwards.
        typedArray.recycle();
    }

    public int getCount() {
        if(sFontNames == null) return 0;
        return sFontNames.length;
    }

    public String getFontName(int index) {
        if(sFontNames == null) return null;
        return sFontNames[index];
    }

    public String getFontTitle(int index) {
        if(sFontNames == null) return null;
        return sFontTitles[index];
    }

    public Typeface getTypeface(int index) {
        if(sFontNames == null) return null;
        return sTypefaces[index];
    }

    public int getIndex(Typeface font) {
        for (int i = 0; i < sTypefaces.length; ++ i) {
            // Typefaces are compared by reference, so only the exact objects held here match; any
            // other Typeface gives -1.
            if(sTypefaces[i] == font) return i;
        }
        return -1;
    }



    public int getIndex(String name) {
        for (int i = 0; i < sTypefaces.length; ++i) {
            // Names must match exactly, including case; no match gives -1.
            if(sFontNames[i].equals(name)) return i;
        }
        return -1;
    }

    public String[] getFontTitles() {
        return sFontTitles;
    }
}
