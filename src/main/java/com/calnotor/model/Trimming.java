/*
 * Defines the crop presets. Each TrimmingType carries an id that indexes three parallel tables: a
 * label, a width:height pair, and the same pair swapped for a rotated crop. perse turns a stored
 * id back into its constant.
 */
package com.calnotor.model;

/**
 * トリミング
 */

public class Trimming {

    public enum TrimmingType{

        ORIGINAL(0), FREE(1), SQUARE(2), TWO_BY_ONE(3),
        FOUR_BY_THREE(4), SIX_BY_FOUR(5), SIXTEEN_BY_NINE(6), ONE_POINT_NINE_ONE_BY_ONE(7),
        FOUR_BY_FIVE(8), NINE_BY_SIXTEEN(9), TWO_BY_THREE(10), THREE_BY_FOUR(11);

        private final int type;

        private TrimmingType(int n) {
            type = n;
        }

        public int getTypeId() {
            return type;
        }

        public String getLabel() {
            return LABEL[type];
        }

        /**
         * ラベル
         */
        private static final String[] LABEL = {"Original", "Free", "Square", "2_1",
                "4_3", "3_2", "16_9", "1.91_1",
                "4_5", "9_16", "2_3", "3_4"};

        /**
         * 横: 縦
         */
        private static final double[][] ASPECT_RATIO = {
                null,
                {1.0, 1.0},
                {1.0, 1.0},
                {2.0, 1.0},

                {4.0, 3.0},
                {6.0, 4.0},
                {16.0, 9.0},
                {1.91, 1.0},

                {4.0, 5.0},
                {9.0, 16.0},
                {2.0, 3.0},
                {3.0, 4.0},
        };

        /**
         * 縦: 横
         */
        private static final double[][] ASPECT_RATIO_REVERSED = {
                null,
                {1.0, 1.0},
                {1.0, 1.0},
                {1.0, 2.0},

                {3.0, 4.0},
                {4.0, 6.0},
                {9.0, 16.0},
                {1.0, 1.91},

                {5.0, 4.0},
                {16.0, 9.0},
                {3.0 ,2.0},
                {4.0, 3.0},
        };

        public double[] getAspectRatio(boolean rotated) {
            // Returns the table row itself, not a copy. ORIGINAL yields null in both cases, while
            // SIXTEEN_BY_NINE gives {16, 9}, or {9, 16} when rotated.
            return rotated ? ASPECT_RATIO_REVERSED[type] : ASPECT_RATIO[type];
        }

        public static TrimmingType perse(int type) {
            // Scans every constant linearly; an id outside 0 to 11 gives null.
            for(TrimmingType t : TrimmingType.values())
                if(t.type == type)
                    return t;
            return null;
        }
    }
}
