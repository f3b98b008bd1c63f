/*
 * Checks that QuantifiedNormalizedOrientationManager turns display rotation and back-camera
 * mounting into an orientation. It also checks that OrientationEventListenerManaged reports
 * accelerometer tilts only until its DestroyableContext is destroyed. Both tests run on
 * Robolectric shadows: a registered camera info, a settable display rotation, and a sensor manager
 * that hands built SensorEvents to its listeners.
 */
package de.brilaro.android.core.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.test.AndroidHostTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class OrientationTest extends AndroidHostTest
{
	@Test
	public void orientationFollowsTheDisplayAndTheBackCamera()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera mounted at 90 degrees, registered as camera 0 for the manager to read.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Context ctx = RuntimeEnvironment.getApplication();
		QuantifiedNormalizedOrientationManager m = new QuantifiedNormalizedOrientationManager(ctx);
		assertEquals(QuantifiedNormalizedOrientationManager.ORIENTATION_PORTRAIT_NORMAL, m.getOrientation());
		shadowOf(((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		// Only the display rotation has changed since the first check, so the move to 180 degrees
		// and landscape inverted comes from it alone.
		assertEquals(180, m.getNormalizedDegrees());
		assertEquals(QuantifiedNormalizedOrientationManager.ORIENTATION_LANDSCAPE_INVERTED, m.getOrientation());
	}

	@Test
	public void managedListenerGetsTiltsUntilItsContextIsDestroyed() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sm);
		// The accelerometer is registered before the listener is created; canDetectOrientation is
		// checked against it below.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(accelerometer);
		List<Integer> seen = new ArrayList<Integer>();
		de.brilaro.core.lang.DestroyableContext dctx = new de.brilaro.core.lang.DestroyableContextImplementation();
		// seen::add receives each reported orientation, and dctx bounds the listener's life to
		// destroy().
		OrientationEventListenerManaged l = OrientationEventListenerManaged.addListener(ctx, dctx, SensorManager.SENSOR_DELAY_UI, seen::add);
		assertTrue(l.canDetectOrientation());
		l.enable();
		// Gravity along +y only, the device held upright, which is reported as 0.
		SensorEvent upright = SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1)
				.setValues(new float[] { 0, SensorManager.STANDARD_GRAVITY, 0 }).build();
		shadow.sendSensorEventToListeners(upright);
		assertEquals(List.of(0), seen);
		dctx.destroy();
		// Sent again after destroy; the list staying at one entry shows the listener no longer
		// reacts.
		shadow.sendSensorEventToListeners(upright);
		assertEquals(1, seen.size());
	}
}
