/*
 * Maps each numeric filter id to a Filter subclass and, for curve-based entries, a .acv file name.
 * Still images are filtered by calling the class's static doFilter through reflection. getFilter
 * builds one Filter instance per constant and passes the file name to ACVFilter instances. Display
 * names come from a table indexed by the id, and perse turns a stored id back into a constant.
 */
package com.bellatra.theta.opengl.filter;

import android.graphics.Bitmap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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
         * Indexed by type, not by ordinal, so its order must follow the ids: toString on THETA1
         * (id 6) returns "Pavo". A constant with a higher id needs a matching entry here, or
         * toString throws ArrayIndexOutOfBoundsException.
         */
        final private static String[] DESCRIPTIONS = new String[]{
                "None", "Pyxis", "Virgo", "Gemini", "Orion", "Libra", "Pavo", "Lynx", "Grus", "Carina", "Vela",
                "Sagittar", "Aquira", "Scorpius", "Androme", "Coronab", "Serpens", "Delphinus", "Eridanus",
                "Crater", "Pegasus", "Cepheus", "Leonel", "Perseus"
        };

        int type;
        Class filter;
        String acvFile;
        /**
         * Cached instance built by getFilter; because enum constants are singletons, every caller
         * of a given constant shares this one object.
         */
        Filter _filter;

        private FilterType(int type, Class filter, String acv) {
            this.type = type;
            this.filter = filter;
            this.acvFile = acv;
        }

        public int getTypeId() {
            return this.type;
        }

        public String getAcvFile() {
            return this.acvFile;
        }

        public Bitmap doFilter(Bitmap bitmap) {
            return this.doFilter(bitmap, this.acvFile);
        }

        /**
         * A non-null acvFile selects the two-argument static doFilter and null selects the
         * one-argument one. A missing method, or one that throws, yields null after the stack
         * trace is printed; for example, NONE given a file name returns null because None has no
         * doFilter(Bitmap, String).
         */
        public Bitmap doFilter(Bitmap bitmap, String acvFile) {
            Bitmap ret = null;

            // The filter class's static doFilter is looked up by reflection
            try {
                if (acvFile != null) {
                    Method m = this.filter.getMethod("doFilter", Bitmap.class, String.class);
                    // The null receiver works only because doFilter is static.
                    ret = (Bitmap) m.invoke(null, bitmap, acvFile);
                } else {
                    Method m = this.filter.getMethod("doFilter", Bitmap.class);
                    ret = (Bitmap) m.invoke(null, bitmap);
                }
            }catch (NoSuchMethodException e){
                e.printStackTrace();
            }catch (InvocationTargetException e){
                e.printStackTrace();
            }catch (IllegalAccessException e){
                e.printStackTrace();
            }

            return ret;
        }

        public Filter getFilter() throws IllegalAccessException, InstantiationException, IOException {
            // Creates the instance through the no-argument constructor on the first call only;
            // later calls return the same object.
            if (this.filter != null && _filter == null) {
                _filter = (Filter) this.filter.newInstance();

                if (this.acvFile != null && _filter instanceof ACVFilter) {
                    ((ACVFilter)_filter).setAcvFile(this.acvFile);
                }
            }
            return _filter;
        }

        @Override
        public String toString() {
            return DESCRIPTIONS[this.type];
        }

        /**
         * Linear search by id: perse(3) returns GEMINI, and an unknown id such as 24 returns null,
         * so callers must check.
         */
        public static FilterType perse(int type) {
            for (FilterType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return null;
        }

}
