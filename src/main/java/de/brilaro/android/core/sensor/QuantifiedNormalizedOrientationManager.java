/*
 * Derives a coarse screen orientation from the mounting angle of camera 0 and the current display
 * rotation. The constructor reads the camera facing and orientation once and caches the default
 * display. When the API level is below 9 or no camera exists, it instead assumes a front-facing
 * camera at 90 or 270 degrees. Each getNormalizedDegrees call re-reads the display rotation
 * through getSurfaceDegrees and recomputes the angle in invalidate. getOrientation then maps that
 * angle onto one of the four ORIENTATION constants.
 */
package de.brilaro.android.core.sensor;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;

/**
 * Als {@link WindowManager#getDefaultDisplay()#getOrientation()} nur nicht funktioniert.
 */
public class QuantifiedNormalizedOrientationManager {

    public static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /**
     * Gilt für das Gerät
     */
    private int mCamToNormalOrientation;
    private boolean mFrontFacing;
    /**
     * Gedreht im Gegenuhrzeigersinn
     */
    private int mNormalizedDegrees;
    private Display mDisplay;
    private Context mContext;

    public QuantifiedNormalizedOrientationManager(Context ctx) {
        mContext = ctx;
        if (API.SDK_CURRENT < 9 || Camera.getNumberOfCameras() < 1) {
            mFrontFacing = true;
            // The fallback angle depends only on whether UIProperties reports a tablet screen, not
            // on any camera data.
            mCamToNormalOrientation = (UIProperties.IsScreenTablet() ? 270 : 90);
        } else {
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            mFrontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            mCamToNormalOrientation = cameraInfo.orientation;
        }
        WindowManager winMan = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE);

        mDisplay = winMan.getDefaultDisplay();

    }

    private void invalidate() {
        int degrees = getSurfaceDegrees();
        // Front-facing example: camera 270 with surface 90 gives (270+90)%360 = 0, mirrored to 0,
        // LANDSCAPE_NORMAL; with surface 0 it gives 270, mirrored to 90, PORTRAIT_NORMAL.
        // Back-facing example: camera 90 with surface 0 gives (90-0+360)%360 = 90,
        // PORTRAIT_NORMAL. The +360 keeps the result non-negative when the surface angle exceeds
        // the camera angle.
        if (mFrontFacing) {
            degrees = (mCamToNormalOrientation + degrees) % 360;
            // compensate the mirror
            degrees = (360 - degrees) % 360;
        } else {
            degrees = (mCamToNormalOrientation - degrees + 360) % 360;
        }
        mNormalizedDegrees = degrees;
    }

    /**
     * @see {@link Display#getRotation()}
     */
    public int getSurfaceRotation() {
        return mDisplay.getRotation();
    }

    public int getSurfaceDegrees() {
        int degrees = 0;
        switch (getSurfaceRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // An unrecognised rotation value falls through and counts as 0 degrees.
            default:
                break;
        }

        return degrees;
    }

    /**
     * Recomputes on every call, so the result follows the display rotation at call time rather
     * than a stored value.
     */
    public int getNormalizedDegrees() {
        invalidate();
        return mNormalizedDegrees;
    }

    public int getOrientation() {
        switch (getNormalizedDegrees()) {
            case 0:
                return ORIENTATION_LANDSCAPE_NORMAL;
            case 90:
                return ORIENTATION_PORTRAIT_NORMAL;
            case 180:
                return ORIENTATION_LANDSCAPE_INVERTED;
            case 270:
                return ORIENTATION_PORTRAIT_INVERTED;
            // Only 0, 90, 180 and 270 map to a constant. Any other normalized angle, for instance
            // from a camera orientation that is not a multiple of 90, throws InternalError.
            default:
                throw new InternalError();
        }
    }

    @Override
    public String toString() {
        // Each branch re-queries the display and recomputes the angle, so a rotation between these
        // calls could make the printed values disagree.
        switch (getOrientation()) {
            case ORIENTATION_LANDSCAPE_INVERTED:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_LANDSCAPE_INVERTED";
            case ORIENTATION_LANDSCAPE_NORMAL:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_LANDSCAPE_NORMAL";
            case ORIENTATION_PORTRAIT_INVERTED:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_PORTRAIT_INVERTED";
            case ORIENTATION_PORTRAIT_NORMAL:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_PORTRAIT_NORMAL";
            default:
                throw new InternalError();
        }
    }
}
