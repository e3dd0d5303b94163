package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Calibrating the accelerometer in six directions. No screen of the source
 * opens SensorCalibrationActivity, so it is started as Android would start it. A direction is
 * done when the phone has rested along it for 1000 samples (or five seconds); the screen then
 * sounds the notification tone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalibrationTest {
    private Sensor accelerometer;
    private SensorManager sensors;
    private ShadowMediaPlayer tone;

    @Before
    public void phoneWithAnAccelerometer() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tone = shadow);
        Robolectric.buildActivity(SensorCalibrationActivity.class).setup();
    }

    private void rest(int samples, float x, float y, float z) {
        for (int i = 0; i < samples; i++) {
            // a little noise, as a resting phone gives
            float noise = (i % 5 - 2) * 0.02f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x + noise, y - noise, z + noise}).build());
        }
    }

    @Test
    public void eachDirectionHeldLongEnoughIsSignalled() {
        rest(999, 0, 0, 9.81f);
        assertNull("not yet done", tone.getDataSource());
        rest(1, 0, 0, 9.81f);
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
        // the other five directions, each in turn
        float[][] others = {{9.81f, 0, 0}, {-9.81f, 0, 0}, {0, 9.81f, 0}, {0, -9.81f, 0}, {0, 0, -9.81f}};
        for (float[] direction : others) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, tone.getState());
            rest(1000, direction[0], direction[1], direction[2]);
            assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
        }
    }

    @Test
    public void aDirectionLeftBeforeItIsDoneStartsAgainAndATiltedPhoneCountsForNone() {
        rest(600, 0, 0, 9.81f);
        // tilted by some 10 degrees: no direction
        rest(50, 0, 1.7f, 9.66f);
        rest(600, 0, 0, 9.81f);
        assertNull("600 + 600 samples with a break are not 1000", tone.getDataSource());
        rest(400, 0, 0, 9.81f);
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
    }
}
