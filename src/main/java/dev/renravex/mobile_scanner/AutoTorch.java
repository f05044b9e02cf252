package dev.renravex.mobile_scanner;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lux-driven auto-torch: a reading at or below {@link #TOO_DARK_LUX} asks for the torch on, a
 * reading at or above {@link #BRIGHT_ENOUGH_LUX} asks for it off, and readings in between leave the
 * requested state unchanged. Readings arrive through the light sensor or directly via
 * {@link #onLightChanged}.
 */
public final class AutoTorch implements SensorEventListener {

  /**
   * Companion has no members; the thresholds are static fields on AutoTorch itself.
   */
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {}
  }

  // setTorch(on, callback); the callback forgets the applied level if it is still the one sent.
  private final Function2 setTorch;
  private final SensorManager sensorManager;

  private boolean isListening = false;

  /** Requested torch state — set by lux, unchanged in the band. */
  private Boolean wanted = null;

  /** Last value handed to setTorch (in flight or delivered). */
  private Boolean applied = null;

  /**
   * sensorManager may be null. start() then returns false and stop() skips unregistering.
   */
  public AutoTorch(SensorManager sensorManager, Function2 setTorch) {
    this.sensorManager = sensorManager;
    this.setTorch = setTorch;
  }

  public final boolean isListening() {
    return isListening;
  }

  /**
   * Sends wanted only when it differs from applied, so repeated readings on the same side of the
   * band call setTorch once. Nothing is sent before the first out-of-band reading.
   */
  private void sendTorch() {
    Boolean current = wanted;
    if (current == null || current.equals(applied)) {
      return;
    }
    applied = current;
    setTorch.invoke(current, (Function0<Unit>) () -> {
      // Clears applied only if no newer value was sent meanwhile. Once cleared, the next reading
      // resends wanted even if it is unchanged.
      if (Intrinsics.areEqual(applied, current)) {
        applied = null;
      }
      return Unit.INSTANCE;
    });
  }

  // region SensorEventListener
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public void onSensorChanged(SensorEvent event) {
    onLightChanged(event.values[0]);
  }
  // endregion

  // Evaluates one lux reading against the hysteresis band and sends the resulting torch state if it
  // changed. Inside the band it does nothing. Called from onSensorChanged, but also directly, with a
  // concrete value.
  public final void onLightChanged(float lux) {
    Boolean decision = null;

    // Both bounds are inclusive: 45 lux turns the torch on, 450 turns it off, and 200 leaves
    // wanted as it was.
    if (lux <= TOO_DARK_LUX) {
      decision = true;
    } else if (lux >= BRIGHT_ENOUGH_LUX) {
      decision = false;
    }

    if (decision == null) {
      return;
    }

    this.wanted = decision;
    sendTorch();
  }

  // Subscribes to lux changes. Returns false (failed to subscribe), if there's no light sensor on the
  // device or the listener could not be registered. Idempotent.
  public final boolean start() {
    if (isListening) {
      return true;
    }

    SensorManager sensorManager = this.sensorManager;
    Sensor sensor = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;

    if (sensor == null) {
      return false;
    }

    // isListening follows the registration result, so a failed registration leaves start()
    // retryable.
    boolean listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    isListening = listening;
    return listening;
  }

  public final void stop() {
    if (!isListening) return;

    SensorManager sensorManager = this.sensorManager;
    // Removes this listener from every sensor it was registered for.
    if (sensorManager != null) sensorManager.unregisterListener(this);

    isListening = false;
  }

  public final void resume() {
    // Starts listening, if there's a light sensor on the device. Either way it proceeds to setTorch.

    start();

    // Forget the applied state so the wanted level is sent again.
    applied = null;
    // Runs even when start() failed, so a level set through onLightChanged is still reapplied.
    sendTorch();
  }

  // region Constants
  // The gap between the two thresholds is a hysteresis band that keeps the torch from flapping.
  public static final float TOO_DARK_LUX = 45.0f;
  public static final float BRIGHT_ENOUGH_LUX = 450.0f;
  public static final int TORCH_STATE_AUTO = 2;
  // endregion

}
