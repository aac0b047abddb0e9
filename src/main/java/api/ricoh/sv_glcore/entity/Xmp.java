/*
 * Holds panorama metadata for an equirectangular image: projection type, image and full sizes
 * defaulting to 2048 by 1024, crop offsets, pose angles in degrees and optional initial-view
 * values. Plain getters and setters move these values. setInitialViewDegrees copies a
 * SightPosition, and setCorrectZenithValue derives the heading from OmniInfo angles. Both round
 * through roundNewScale to one decimal place.
 */
package api.ricoh.sv_glcore.entity;

import api.ricoh.sv_glcore.SightPosition;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * XMPのエンティティクラスです。
 */
public class Xmp {

    private final static int DEFAULT_IMAGE_WIDTH = 2048; //imagewidthdefault
    private final static int DEFAULT_IMAGE_HEIGHT = 1024; //imageheightdefault
    private final static int DEFAULT_FULL_WIDTH = 2048; //fullwidthdefault
    private final static int DEFAULT_FULL_HEIGHT = 1024; //fullheightdefault

    /**
     * Passed as the BigDecimal scale, so values keep one digit after the point.
     */
    private final static int TWO_DECIMAL = 1;

    public enum ProjectionType {
        EQUIRECTANGULAR("equirectangular");

        private String val;

        private ProjectionType(String val) {
            this.val = val;
        }

        public String getValue() {
            return val;
        }

        /**
         * Matches by exact, case-sensitive string; any other value, including null, returns null.
         */
        public static ProjectionType getFromValue(String pvalue) {
            for (ProjectionType e : ProjectionType.values()) {
                if (e.getValue().equals(pvalue)) {
                    return e;
                }
            }

            return null;
        }
    }

    private ProjectionType projectionType = ProjectionType.EQUIRECTANGULAR;

    private boolean usePanoramaViewer = true;

    /**
     * These boxed fields are unboxed by the int getters; the int setters keep them non-null.
     */
    private Integer imageWidthPixcels = DEFAULT_IMAGE_WIDTH;

    private Integer imageHeightPixcels = DEFAULT_IMAGE_HEIGHT;

    private Integer fullWidthPixcels = DEFAULT_FULL_WIDTH;

    private Integer fullHeightPixcels = DEFAULT_FULL_HEIGHT;

    private Integer croppedAreaLeftPixels = 0;

    private Integer croppedAreaTopPixels = 0;

    private Double headingDegrees = 0d;

    private Double pitchDegrees = 0d;

    private Double rollDegrees = 0d;

    /**
     * The five initial-view fields stay null until set, so callers must check before unboxing.
     */
    private Double initialHeadingDegrees;

    private Double initialPitchDegrees;

    private Double initialRollDegrees;

    private Double initialFOVDegrees;

    private Double initialDolly;

    /**
     * コンストラクタです。
     */
    public Xmp() {
    }

    public ProjectionType getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(ProjectionType projectionType) {
        this.projectionType = projectionType;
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

    public void setImageWidthPixcels(int imagewidth) {
        this.imageWidthPixcels = imagewidth;
    }

    public int getImageHeightPixcels() {
        return imageHeightPixcels;
    }

    public void setImageHeightPixcels(int imageheight) {
        this.imageHeightPixcels = imageheight;
    }

    public int getFullWidthPixcels() {
        return fullWidthPixcels;
    }

    public void setFullWidthPixcels(int fullwidth) {
        this.fullWidthPixcels = fullwidth;
    }

    public int getFullHeightPixcels() {
        return fullHeightPixcels;
    }

    public void setFullHeightPixcels(int fullheight) {
        this.fullHeightPixcels = fullheight;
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

    public void setHeadingDegrees(double headingDegrees) {
        this.headingDegrees = headingDegrees;
    }

    public Double getPitchDegrees() {
        return pitchDegrees;
    }

    public void setPitchDegrees(double pitchDegrees) {
        this.pitchDegrees = pitchDegrees;
    }

    public Double getRollDegrees() {
        return rollDegrees;
    }

    public void setRollDegrees(double rollDegrees) {
        this.rollDegrees = rollDegrees;
    }

    public Double getInitialHeadingDegrees() {
        return initialHeadingDegrees;
    }

    public void setInitialHeadingDegrees(Double initialHeading) {
        this.initialHeadingDegrees = initialHeading;
    }

    public Double getInitialPitchDegrees() {
        return initialPitchDegrees;
    }

    public void setInitialPitchDegrees(Double initialPitch) {
        this.initialPitchDegrees = initialPitch;
    }

    public Double getInitialRollDegrees() {
        return initialRollDegrees;
    }

    public void setInitialRollDegrees(Double initialRoll) {
        this.initialRollDegrees = initialRoll;
    }

    public Double getInitialFOVDegrees() {
        return initialFOVDegrees;
    }

    public void setInitialFOVDegrees(Double fov) {
        this.initialFOVDegrees = fov;
    }

    public Double getInitialDolly() {
        return initialDolly;
    }

    public void setInitialDolly(Double dolly) {
        this.initialDolly = dolly;
    }


    /**
     * 初期ビューを設定します。
     * @param sight 視点位置情報
     */
    public void setInitialViewDegrees(SightPosition sight) {
        // A null sight leaves all initial values untouched. Yaw becomes the heading and camera
        // angle the field of view, each rounded, so 45.25 becomes 45.3; initial roll is not set
        // here.
        if (sight != null) {
            this.setInitialHeadingDegrees(this.roundNewScale(TWO_DECIMAL, sight.getYaw()));
            this.setInitialPitchDegrees(this.roundNewScale(TWO_DECIMAL, sight.getPitch()));
            this.setInitialFOVDegrees(this.roundNewScale(TWO_DECIMAL, sight.getCameraAngle()));
            this.setInitialDolly(this.roundNewScale(TWO_DECIMAL, sight.getCameraZ()));
        }
    }

    /**
     * Zenith補正の値を設定します。
     * @param omniInfo 全天球情報
     * @throws IOException IO系例外
     * @throws ExifReadException Exifライブラリ投げ類
     */
    public void setCorrectZenithValue(OmniInfo omniInfo) throws IOException, ExifReadException {

        // With null input the heading is kept, but pitch and roll are still reset to 0 below.
        if (omniInfo != null) {

            Double pitch = omniInfo.getOrientationAngle();
            Double roll = omniInfo.getElevationAngle();
            Double heading = omniInfo.getHorizontalAngle();

            // Orientation must lie in [0, 360), elevation in [-90, 90] and horizontal in [0, 360).
            // A null or out-of-range orientation leaves the heading as it was.
            boolean isValidOrientationAngle = ((pitch != null) && ((0d <= pitch) && (pitch < 360d)));
            boolean isValidElevationAngle = (roll != null) && ((-90d <= roll) && (roll <= 90d));
            boolean isValidHorizontalAngle = (heading != null) && ((0d <= heading) && (heading < 360d));

            if (isValidOrientationAngle) {

                // The heading uses all three angles only when every one is valid; otherwise it is
                // the orientation alone, rounded.
                if (isValidElevationAngle && isValidHorizontalAngle) { // ３自由度のZenith補正

                    this.setHeadingDegrees(createGpanoHeadingDegrees(pitch, roll, heading));

                } else { // ２自由度のZenith補正

                    this.setHeadingDegrees(this.roundNewScale(TWO_DECIMAL, pitch));

                }
            }
        }

        // Runs on every path, so after this call pitch and roll are always 0.0, whatever the
        // input.
        this.setPitchDegrees(0.0d);
        this.setRollDegrees(0.0d);
    }

    /**
     * Zenith補正済のヘッディングを算出します。
     *
     * @param pitch   方位角
     * @param roll    仰角
     * @param heading 水平角
     * @return ヘッディング（Zenith補正済）
     */
    private static double createGpanoHeadingDegrees(double pitch, double roll, double heading) {
        double compensatedHeading;// 補償したHeading
        // Within ±45 degrees of roll, the heading is the pitch argument unchanged apart from
        // rounding.
        if ((-45d <= roll) && (roll <= 45d)) {
            // +-45の値は補正なし。
            compensatedHeading = pitch;
        } else {
            double sx, sy;
            double roll_rad = Math.toRadians(roll);
            double heading_rad = Math.toRadians(heading);
            if (roll < -45d) {
                sx = 1.0d * Math.sin(heading_rad);
                sy = -1.0d * Math.sin(roll_rad) * Math.cos(heading_rad);
            } else if (45d < roll) {
                sx = -1.0d * Math.sin(heading_rad);
                sy = 1.0d * Math.sin(roll_rad) * Math.cos(heading_rad);
            } else {
                // ここには来ないはず
                sx = 0.0d;
                sy = 0.0d;
            }

            // 球体座標系を2D座標系に投影し、角度に変換してヘッディングを補正。
            compensatedHeading = (180.0d - (Math.toDegrees(Math.atan2(-1.0d * sx, -1.0d * sy)) - pitch)) % 360.0d;
        }

        return roundNewScale(TWO_DECIMAL, compensatedHeading);
    }

    /**
     * 与えられた値を指定された桁数の値にして返します。
     * @param decimal 桁数
     * @param initialDegrees 値
     * @return 指定の桁数にした値
     */
    private static double roundNewScale(int decimal, double initialDegrees) {
        // new BigDecimal(double) takes the exact binary value, so HALF_UP acts on that. 45.25 is
        // exact and becomes 45.3, while 0.15, stored slightly below, becomes 0.1.
        return new BigDecimal(initialDegrees).setScale(decimal, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
