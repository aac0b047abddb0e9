package com.galvitro.thetaexiflibrary.entity;

/**
 * The pose a spherical camera stored in its maker note: elevation (pitch) and horizontal (roll)
 * angle of the zenith, and the orientation (compass heading), in degrees; null when absent.
 */
public class OmniInfo {

    private Double elevationAngle;
    private Double horizontalAngle;
    private Double orientationAngle;

    public Double getElevationAngle() {
        return elevationAngle;
    }

    public void setElevationAngle(Double elevationAngle) {
        this.elevationAngle = elevationAngle;
    }

    public Double getHorizontalAngle() {
        return horizontalAngle;
    }

    public void setHorizontalAngle(Double horizontalAngle) {
        this.horizontalAngle = horizontalAngle;
    }

    public Double getOrientationAngle() {
        return orientationAngle;
    }

    public void setOrientationAngle(Double orientationAngle) {
        this.orientationAngle = orientationAngle;
    }
}
