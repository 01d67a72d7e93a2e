/*
 * Read-only set of camera calibration integers: an image center point, the mounting height, and
 * distances to the bumper, both wheels and the axle. No method here assigns the fields, so each
 * getter returns 0 unless they are filled from outside.
 */
package com.galravio.bysk.bean;

public class AdasParam {
    private int centerX;
    private int centerY;
    private int cameraInstallHeight;
    private int cameraToBumperDistance;
    private int cameraToLeftWheelDistance;
    private int cameraToRightWheelDistance;
    private int cameraToAxleDistance;

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getCameraInstallHeight() {
        return cameraInstallHeight;
    }

    public int getCameraToBumperDistance() {
        return cameraToBumperDistance;
    }

    public int getCameraToLeftWheelDistance() {
        return cameraToLeftWheelDistance;
    }

    public int getCameraToRightWheelDistance() {
        return cameraToRightWheelDistance;
    }

    public int getCameraToAxleDistance() {
        return cameraToAxleDistance;
    }
}
