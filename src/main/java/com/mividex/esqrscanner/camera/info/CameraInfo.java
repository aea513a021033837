/*
 * Holds, in final fields, one opened camera's id, its Camera handle, its facing and its
 * orientation. Only the handle has a getter; the other fields feed toString, which gives for
 * example "Camera #0 : BACK,90".
 */
package com.mividex.esqrscanner.camera.info;

import android.hardware.Camera;

public final class CameraInfo {
    private final int cameraId;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public CameraInfo(int cameraId, Camera camera, CameraFacing facing,
                      int orientation) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public final Camera getCamera() {
        return camera;
    }

    @Override
    public final String toString() {
        return "Camera #" + cameraId + " : " + facing + ','
                + orientation;
    }
}
