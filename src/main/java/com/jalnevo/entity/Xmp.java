/*
 * Holds panorama metadata: projection, image and full sizes, cropped offsets, pose angles and an
 * initial view, with defaults for an uncropped 2048 by 1024 equirectangular image. Besides plain
 * accessors, two methods fill values from other objects. setInitialViewDegrees copies a sight's
 * yaw, pitch, camera angle and z position. setCorrectZenithValue turns the orientation, elevation
 * and horizontal angles of an OmniInfo into a heading and sets pitch and roll to zero. Every
 * derived value passes through roundNewScale before it is stored, and ProjectionType maps each
 * projection to its lowercase hyphenated string and back.
 */
package com.jalnevo.entity;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.calnotor.model.SightPosition;

import java.io.IOException;
import java.math.BigDecimal;

public class Xmp {
    /**
     * Scale passed to roundNewScale for every stored angle and dolly value; with value 1, results
     * keep one digit after the point, so 12.34 becomes 12.3.
     */
    private static final int TWO_DECIMAL = 1;
    /**
     * Starting sizes used until the setters overwrite them; image and full sizes start equal and
     * the cropped offsets start at 0, so the default crop covers the whole 2048 by 1024 image.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 2048;
    private static final int DEFAULT_IMAGE_HEIGHT = 1024;
    private static final int DEFAULT_FULL_WIDTH = 2048;
    private static final int DEFAULT_FULL_HEIGHT = 1024;


    /**
     * The defaults differ: the image projection starts as EQUIRECTANGULAR, while
     * mInitialViewProjectionType below starts as MIRROR_BALL.
     */
    private ProjectionType projectionType = ProjectionType.EQUIRECTANGULAR;
    private boolean usePanoramaViewer = true;
    /**
     * These fields are boxed, but each setter takes a primitive int, so they never hold null and
     * the int getters can unbox them without failing.
     */
    private Integer imageWidthPixcels = DEFAULT_IMAGE_WIDTH;
    private Integer imageHeightPixcels = DEFAULT_IMAGE_HEIGHT;
    private Integer fullWidthPixcels = DEFAULT_FULL_WIDTH;
    private Integer fullHeightPixcels = DEFAULT_FULL_HEIGHT;
    private Integer croppedAreaLeftPixels = 0;
    private Integer croppedAreaTopPixels = 0;
    /**
     * Heading, pitch and roll are set only through primitive setters; setCorrectZenithValue writes
     * heading and always puts pitch and roll back to 0.
     */
    private Double headingDegrees = 0.0;
    private Double pitchDegrees = 0.0;
    private Double rollDegrees = 0.0;
    /**
     * The initial values have Double setters, so unlike the fields above they can be set to null,
     * and their getters pass that null on.
     */
    private Double initialHeadingDegrees = 0.0;
    private Double initialPitchDegrees = 0.0;
    private Double initialRollDegrees = 0.0;
    private Double initialFOVDegrees = 0.0;
    private Double initialDolly = 0.0;
    private ProjectionType mInitialViewProjectionType = ProjectionType.MIRROR_BALL;


    public ProjectionType getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(ProjectionType projectionType) {
        this.projectionType = projectionType;
    }

    public ProjectionType getInitialViewProjectionType() {
        return mInitialViewProjectionType;
    }

    public void setInitialViewProjectionType(ProjectionType type) {
        this.mInitialViewProjectionType = type;
    }

    public boolean getUsePanoramaViewer() {
        return usePanoramaViewer;
    }

    public void setUsePanoramaViewer(boolean usePanoramaViewer) {
        this.usePanoramaViewer = usePanoramaViewer;
    }

    public int getImageWidthPixcels() {
        return imageWidthPixcels;
    }

    public void setImageWidthPixcels(int val) {
        this.imageWidthPixcels = val;
    }

    public int getImageHeightPixcels() {
        return imageHeightPixcels;
    }

    public void setImageHeightPixcels(int val) {
        this.imageHeightPixcels = val;
    }

    public int getFullWidthPixcels() {
        return fullWidthPixcels;
    }

    public void setFullWidthPixcels(int val) {
        this.fullWidthPixcels = val;
    }

    public int getFullHeightPixcels() {
        return fullHeightPixcels;
    }

    public void setFullHeightPixcels(int val) {
        this.fullHeightPixcels = val;
    }

    public int getCroppedAreaLeftPixels() {
        return croppedAreaLeftPixels;
    }

    public void setCroppedAreaLeftPixels(int croppedAreaLeftPixels) {
        this.croppedAreaLeftPixels = croppedAreaLeftPixels;
    }

    public int getCroppedAreaTopPixels() {
        return croppedAreaTopPixels;
    }

    public void setCroppedAreaTopPixels(int croppedAreaTopPixels) {
        this.croppedAreaTopPixels = croppedAreaTopPixels;
    }

    public Double getHeadingDegrees() {
        return headingDegrees;
    }

    public void setHeadingDegrees(double val) {
        this.headingDegrees = val;
    }

    public Double getPitchDegrees() {
        return pitchDegrees;
    }

    public void setPitchDegrees(double val) {
        this.pitchDegrees = val;
    }

    public Double getRollDegrees() {
        return rollDegrees;
    }

    public void setRollDegrees(double val) {
        this.rollDegrees = val;
    }

    public Double getInitialHeadingDegrees() {
        return initialHeadingDegrees;
    }

    public void setInitialHeadingDegrees(Double val) {
        this.initialHeadingDegrees = val;
    }

    public Double getInitialPitchDegrees() {
        return initialPitchDegrees;
    }

    public void setInitialPitchDegrees(Double val) {
        this.initialPitchDegrees = val;
    }

    public Double getInitialRollDegrees() {
        return initialRollDegrees;
    }

    public void setInitialRollDegrees(Double val) {
        this.initialRollDegrees = val;
    }

    public Double getInitialFOVDegrees() {
        return initialFOVDegrees;
    }

    public void setInitialFOVDegrees(Double val) {
        this.initialFOVDegrees = val;
    }

    public Double getInitialDolly() {
        return initialDolly;
    }

    public void setInitialDolly(Double val) {
        this.initialDolly = val;
    }

    /**
     * Each of the four values is rounded by roundNewScale before it is stored. Initial roll is
     * never touched here, and a null position leaves all four values as they were.
     */
    public void setInitialViewDegrees(SightPosition position) {
        if (position != null) {
            setInitialHeadingDegrees(roundNewScale(TWO_DECIMAL, position.getYaw()));
            setInitialPitchDegrees(roundNewScale(TWO_DECIMAL, position.getPitch()));
            setInitialFOVDegrees(roundNewScale(TWO_DECIMAL, position.getCameraAngle()));
            setInitialDolly(roundNewScale(TWO_DECIMAL, position.getPosZ()));
        }
    }

    /**
     * Valid ranges are orientation in [0, 360), elevation in [-90, 90] and horizontal in [0, 360),
     * and a null angle counts as out of range. A bad orientation leaves heading unchanged. A good
     * orientation with either other angle bad becomes the heading after rounding. Only when all
     * three are good does the value go through createGpanoHeadingDegrees.
     */
    public void setCorrectZenithValue(final OmniInfo info) throws IOException, ExifReadException {
        if (info != null) {
            Double zenithValueInt = info.getOrientationAngle();
            Double verticalShiftValueDouble = info.getElevationAngle();
            Double directionHeadingValueDouble = info.getHorizontalAngle();

            boolean isZenithValueEffectiveRange = false;
            boolean isVerticalShiftValueValueEffectiveRange = false;
            boolean isdirectionHeadingValueEffectiveRange = false;

            if (zenithValueInt != null) {
                isZenithValueEffectiveRange = (0.0 <= zenithValueInt) && (zenithValueInt < 360.0);
            }
            if (verticalShiftValueDouble != null) {
                isVerticalShiftValueValueEffectiveRange = (-90.0 <= verticalShiftValueDouble) && (verticalShiftValueDouble <= 90.0);
            }
            if (directionHeadingValueDouble != null) {
                isdirectionHeadingValueEffectiveRange = (0.0 <= directionHeadingValueDouble) && (directionHeadingValueDouble < 360.0);
            }
            // check Zenith value condition
            if (!isZenithValueEffectiveRange) {
                // not effective zenith value. skip
            } else if (!isVerticalShiftValueValueEffectiveRange || !isdirectionHeadingValueEffectiveRange) {
                // Heading with out direction value
                setHeadingDegrees(roundNewScale(TWO_DECIMAL, zenithValueInt));
            } else {
                setHeadingDegrees(createGpanoHeadingDegrees(zenithValueInt, verticalShiftValueDouble, directionHeadingValueDouble));
            }
        }
        // These run even when info is null or the orientation is rejected, so every call ends with
        // pitch and roll at 0.
        setPitchDegrees(0.0);
        setRollDegrees(0.0);

    }

    /**
     * Create Gpano headind degrees value
     * if -45.0 <= elevation <= 45.0 Heading = Zenith
     * if elevation < -45.0 or 45.0 < Elevation, Heading = 180.0 - (dest_angle - Zenith)
     */
    private static double createGpanoHeadingDegrees(double zenith, double elevation, double horizontal) {
        // Near-level elevations keep the orientation as the heading apart from rounding; elevation
        // 30 with orientation 10 gives 10.0.
        if ((-45.0 <= elevation) && (elevation <= 45.0)) {
            return roundNewScale(TWO_DECIMAL, zenith);
        } else {
            double displacement_x = 0.0;
            double displacement_y = 0.0;

            double elevation_radian = Math.toRadians(elevation);
            double horizontal_radian = Math.toRadians(horizontal);

            // Past 45 degrees in either direction, a displacement is built from the horizontal
            // angle and the sine of the elevation, with the signs flipped between the downward and
            // upward cases.
            if (elevation < -45.0) {
                displacement_x = Math.sin(horizontal_radian);
                displacement_y = -Math.sin(elevation_radian) * Math.cos(horizontal_radian);
            } else if (45.0 < elevation) {
                displacement_x = -Math.sin(horizontal_radian);
                displacement_y = Math.sin(elevation_radian) * Math.cos(horizontal_radian);
            } else {
                // no move needed.
            }

            // atan2 puts dest_angle in [-180, 180]. For example, elevation -60, horizontal 90 and
            // orientation 30 give x = 1 and y near 0, so dest_angle is about -90 and real_angle is
            // 180 - (-90 - 30) = 300.
            double dest_radian = Math.atan2(-displacement_x, -displacement_y);
            double dest_angle = Math.toDegrees(dest_radian);

            double real_angle = 180.0 - (dest_angle - zenith);

            // With dest_angle in [-180, 180] and an orientation in [0, 360), real_angle falls in
            // [0, 720), so the remainder is never negative and lands in [0, 360) before rounding.
            return roundNewScale(TWO_DECIMAL, real_angle % 360.0);
        }
    }

    /**
     * Round value half up to the specified scale.
     */
    private static double roundNewScale(final int newScale, double value) {
        // new BigDecimal(double) keeps the exact binary value, so a decimal tie that is not exact
        // in binary can round down: 0.25 becomes 0.3, but 0.15, stored slightly below, becomes
        // 0.1.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(newScale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public enum ProjectionType {
        MIRROR_BALL("mirror-ball"),
        LITTLE_PLANET("little-planet"),
        EQUIRECTANGULAR("equirectangular"),
        RECTILINEAR("rectilinear");

        private String value;

        ProjectionType(final String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }

        /**
         * Does a linear, case-sensitive search for an exact match on the stored string; an unknown
         * string or null returns null rather than throwing.
         */
        public static ProjectionType getFromValue(String val) {
            ProjectionType[] projectionTypes = ProjectionType.values();
            for (int i = 0; i < projectionTypes.length; i++) {
                if (projectionTypes[i].value.equals(val)) {
                    return projectionTypes[i];
                }
            }
            return null;
        }
    }
}
