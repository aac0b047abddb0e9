/*
 * Maps each filter choice to a worker class and an optional curve asset name, and runs or cancels
 * that filter by calling the worker class's static methods through reflection. The caller picks a
 * FilterType, then calls doFilter with a source bitmap. That call finds the class's static
 * doFilter overload that fits whether an asset name is given, and returns its bitmap.
 * cancelDoFilter calls the same class's static cancelDoFilter. toString and fromOrdinal both rely
 * on each constant's type id matching its position in the declaration.
 */
package com.calnotor.filter;

import android.graphics.Bitmap;

import com.jalnevo.opengl.ImageCorrectionItems;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImageFilter {
    /**
     * Each constant pairs a type id with the class whose static methods do the work and an
     * optional asset name. The ids run 0 to 23 in declaration order, so an id is also the
     * constant's position and its index into DESCRIPTIONS.
     */
    public enum FilterType {
        NONE(0, None.class, null),
        MONO(1, Pyxis.class, null),
        VIRGO(2, ACVFilter.class, "Transfer.acv"),
        GEMINI(3, ACVFilter.class, "Process.acv"),
        ORION(4, ACVFilter.class, "Fade.acv"),
        LIBRA(5, ACVFilter.class, "Chrome.acv"),
        THETA1(6, ACVFilter.class, "THETA1.acv"),
        THETA2(7, ACVFilter.class, "THETA2.acv"),
        THETA3(8, ACVFilter.class, "THETA3.acv"),
        THETA4(9, ACVFilter.class, "THETA4.acv"),
        THETA5(10, ACVFilter.class, "THETA5.acv"),
        SAGITTAR(11, ACVFilter.class, "Aurora.acv"),
        AQUIRA(12, ACVFilter.class, "Afterglow.acv"),
        SCORPIUS(13, ACVFilter.class, "Ragdoll.acv"),
        ANDROME(14, ACVFilter.class, "Documentary.acv"),
        CORONAB(15, ACVFilter.class, "Toesintheocean.acv"),
        SERPENS(16, ACVFilter.class, "Peacockfeathers.acv"),
        DELPHINUS(17, ACVFilter.class, "Electric.acv"),
        ERIDANUS(18, ACVFilter.class, "Coldheart.acv"),
        CRATER(19, ACVFilter.class, "Lullabye.acv"),
        PEGASUS(20, ACVFilter.class, "Aliceinwonderland.acv"),
        CEPHEUS(21, ACVFilter.class, "Mothwings.acv"),
        LEONEL(22, ACVFilter.class, "Carousel.acv"),
        PERSEUS(23, ACVFilter.class, "Wildatheart.acv");

        /**
         * Display names, read by toString using the type id as the index. There are 24 entries,
         * and they must stay in the same order as the constants.
         */
        private static final String[] DESCRIPTIONS =
                {
                        "None",
                        "Pyxis",
                        "Virgo",
                        "Gemini",
                        "Orion",
                        "Libra",
                        "Pavo",
                        "Lynx",
                        "Grus",
                        "Carina",
                        "Vela",
                        "Sagittar",
                        "Aquira",
                        "Scorpius",
                        "Androme",
                        "Coronab",
                        "Serpens",
                        "Delphinus",
                        "Eridanus",
                        "Crater",
                        "Pegasus",
                        "Cepheus",
                        "Leonel",
                        "Perseus"
                };


        int type;
        Class filter;
        String acvFile;

        FilterType(int type, Class filter, String acvFile) {
            this.type = type;
            this.filter = filter;
            this.acvFile = acvFile;
        }

        public int getTypeId() {
            return type;
        }

        public String getAcvFile() {
            return acvFile;
        }

        public Bitmap doFilter(Bitmap srcBitmap) {
            // Passes the constant's own asset name with no corrections and no listener. For NONE
            // and MONO acvFile is null, so the three-argument doFilter of None or Pyxis runs; None
            // then returns the source and Pyxis returns a monochrome copy.
            return doFilter(srcBitmap, acvFile, null, null);
        }

        public Bitmap doFilter(Bitmap srcBitmap, String assetsFileName, ImageCorrectionItems imageCorrectionItems, AbstractFilter.FilterProgressListener listener) {
            Bitmap retBitmap = null;
            try {
                // The overload is chosen by whether the asset name is null, not by the filter
                // class. invoke gets a null target, so the method found must be static.
                if (assetsFileName != null) {
                    retBitmap = (Bitmap) filter.getMethod("doFilter", Bitmap.class, String.class, ImageCorrectionItems.class, AbstractFilter.FilterProgressListener.class).invoke(null, srcBitmap, assetsFileName, imageCorrectionItems, listener);
                } else {
                    retBitmap = (Bitmap) filter.getMethod("doFilter", Bitmap.class, ImageCorrectionItems.class, AbstractFilter.FilterProgressListener.class).invoke(null, srcBitmap, imageCorrectionItems, listener);
                }
            } catch (NoSuchMethodException e) {
                // Reflection failures are only printed, and the method then returns null instead
                // of a bitmap.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return retBitmap;
        }

        public void cancelDoFilter() {
            try {
                // getMethod also finds public static methods that the filter class inherits. Any
                // failure here, including a missing method, is only printed.
                Method method = filter.getMethod("cancelDoFilter");
                if (method != null) {
                    method.invoke(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return DESCRIPTIONS[type];
        }

        /**
         * Indexes the declared constants. Since each type id equals its position,
         * fromOrdinal(getTypeId()) returns the same constant. An index outside 0 to 23 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static FilterType fromOrdinal(int ordinal) {
            FilterType[] filterType = FilterType.class.getEnumConstants();
            return filterType[ordinal];
        }
    }
}
