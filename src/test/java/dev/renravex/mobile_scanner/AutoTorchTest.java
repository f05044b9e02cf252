package dev.renravex.mobile_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AutoTorchTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final List<Boolean> sent = new ArrayList<>();
    private final List<Function0<Unit>> done = new ArrayList<>();
    private final AutoTorch torch = new AutoTorch(sensors, (on, callback) -> {
        sent.add((Boolean) on);
        done.add((Function0<Unit>) callback);
        return Unit.INSTANCE;
    });

    private void lux(float value) {
        torch.onLightChanged(value);
    }

    @Test
    public void luxReadingsSwitchTheTorchAcrossTheBand() {
        lux(200f);
        lux(45f);
        lux(10f);
        lux(449f);
        lux(450f);
        lux(1000f);
        lux(46f);
        assertEquals(List.of(true, false), sent);
    }

    @Test
    public void completionForgetsOnlyTheLevelStillApplied() {
        lux(30f);
        done.get(0).invoke();
        lux(30f);
        assertEquals(List.of(true, true), sent);
        lux(500f);
        done.get(1).invoke();
        lux(500f);
        assertEquals(List.of(true, true, false), sent);
    }

    @Test
    public void lightSensorStartsStopsAndDrivesTheTorch() {
        assertFalse(torch.start());
        torch.resume();
        lux(20f);
        torch.resume();
        assertEquals(List.of(true, true), sent);

        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        assertTrue(torch.start());
        assertTrue(torch.start());
        assertTrue(shadowOf(sensors).hasListener(torch, light));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{800f}).build());
        assertEquals(List.of(true, true, false), sent);
        torch.stop();
        assertFalse(shadowOf(sensors).hasListener(torch));
    }
}
