package unnamed;

import android.hardware.Camera;

/**
 * A utility class to hold a {@link Camera} object instance and its associated camera id.
 */
public class CameraWrapper {
    /**
     * The camera hardware instance.
     */
    public final Camera camera;

    /**
     * The camera id.
     */
    public final int cameraId;

    /**
     * Rejects a null camera with NullPointerException. Use of() when null should give null
     * instead.
     */
    public CameraWrapper(Camera camera, int cameraId) {
        if (camera == null) {
            throw new NullPointerException("Camera cannot be null");
        }
        this.camera = camera;
        this.cameraId = cameraId;
    }

    /**
     * Returns a new {@link CameraWrapper} instance if the given camera object is not null.
     * Otherwise, this method returns {@code null}.
     */
    public static CameraWrapper of(Camera camera, int cameraId) {
        if (camera == null) {
            return null;
        }

        return new CameraWrapper(camera, cameraId);
    }
}
