package com.obtavo.zainaerne.StepUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// Today's steps from the step-counter sensor, whose value counts since the phone's boot.
@RunWith(RobolectricTestRunner.class)
public class StepUtilTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	private void counter(Sensor sensor, float value) {
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value }).build());
	}

	@Test
	public void countsTodaysStepsFromCounterEvents() {
		assertFalse(StepUtil.isSupportStep(app));
		assertEquals(0, StepUtil.getTodayStep(app));

		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sm).addSensor(sensor);
		assertTrue(StepUtil.isSupportStep(app));
		counter(sensor, 5000);	// the first value seen today is the day's base
		assertEquals(0, StepUtil.getTodayStep(app));
		counter(sensor, 5250);
		assertEquals(250, StepUtil.getTodayStep(app));
		counter(sensor, 30);	// the phone restarted: the counter begins again, today's steps go on
		assertEquals(280, StepUtil.getTodayStep(app));
	}
}
