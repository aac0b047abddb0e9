package com.calnotor.model;

import java.util.Arrays;

/**
 * This class define projection types.
 */
public class Projection {

    public enum Orientation{

        VERTICAL, HORIZONTAL;

        /**
         * Only a strictly taller image is VERTICAL; a square one, for example 1000x1000, is
         * HORIZONTAL.
         */
        public static Orientation getOrientation(int imageWidth,int imageHeight) {
            if (imageWidth<imageHeight)
            {
                return Orientation.VERTICAL;
            }
            return Orientation.HORIZONTAL;
        }
    }

    public enum BackgroundType {

        NONE(0), COLOR(1), IMAGE(2);

        /**
         * Indexed by type, so entries must stay in type order.
         */
        private final static String[] LABEL = {
                "None",
                "Color",
                "Image"};

        int type;

        BackgroundType(int type) {
            this.type = type;
        }

        public String getLabel() {
            return LABEL[type];
        }

        /**
         * Looks up by ordinal, not by type, and throws ArrayIndexOutOfBoundsException for n
         * outside 0 to 2.
         */
        public static BackgroundType fromOrdinal(int n) {
            return BackgroundType.class.getEnumConstants()[n];
        }

        /**
         * Parse and return its constant belongs to this enum from integer value.
         *
         * @param typeId integer value of {@link BackgroundType}.
         * @return corresponding constant value if found or null otherwise.
         */
        public static BackgroundType perse(int typeId) {
            for (BackgroundType v : values()) {
                if (v.type == typeId) {
                    return v;
                }
            }
            return null;
        }

        public int getType() {
            return type;
        }
    }

    public enum ProjectionType {
        MIRROR_BALL(0), LITTLE_PLANET(1), EQUIRECTANGULAR(2), RECTILINEAR(3), SPLIT(4);
        /**
         * Indexed by type, which here equals the ordinal; keep this order in step with the
         * constants.
         */
        private final static String[] DESCRIPTIONS = {
                "MirrorBall",
                "LittlePlanet",
                "Equirectangular",
                "Rectilinear",
                "Split"};
        /**
         * fromXmp indexes this by ordinal, so it must follow constant order. SPLIT has no XMP
         * name.
         */
        private final static String[] XMP = {
                "mirror-ball",
                "little-planet",
                "equirectangular",
                "rectilinear",
                null};

        int type;

        ProjectionType(int type) {
            this.type = type;
        }

        public int getTypeId() {
            return type;
        }

        /**
         * Returns the DESCRIPTIONS label, for example MirrorBall rather than MIRROR_BALL, so
         * valueOf(toString()) throws IllegalArgumentException.
         */
        public String toString() {
            return DESCRIPTIONS[this.type];
        }

        /**
         * Parse and return its constant belongs to this enum from integer value.
         *
         * @param typeId integer value of {@link ProjectionType}.
         * @return corresponding constant value if found or null otherwise.
         */
        public static ProjectionType perse(int typeId) {
            for (ProjectionType p : values()) {
                if (p.type == typeId) {
                    return p;
                }
            }
            return null;
        }

        /**
         * Parse and return its constant belongs to this enum from an XMP projection type string.
         *
         * @param xmpString XMP projection type value.
         * @return corresponding constant value if found or null otherwise.
         */
        public static ProjectionType fromXmp(String xmpString) {
            ProjectionType[] pTypes = ProjectionType.values();
            // Matching is exact and case-sensitive: little-planet gives LITTLE_PLANET, while
            // Little-Planet gives null.
            int ordinal = Arrays.asList(XMP).indexOf(xmpString);
            if (xmpString == null || ordinal < 0) {
                return null;
            }
            return pTypes[ordinal];
        }
    }
}
