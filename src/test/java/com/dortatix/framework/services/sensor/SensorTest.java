package com.dortatix.framework.services.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;

import com.dortatix.framework.services.DeviceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    private android.hardware.Sensor addSensor(int type, String feature) {
        android.hardware.Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        shadowOf(context.getPackageManager()).setSystemFeature(feature, true);
        return sensor;
    }

    @Test
    public void accelerometerStreamsUntilStop() throws Exception {
        android.hardware.Sensor sensor = addSensor(android.hardware.Sensor.TYPE_ACCELEROMETER, "android.hardware.sensor.accelerometer");
        DeviceBridge calls = new DeviceBridge("sensor");
        String stream = calls.open(IPC.request.GET_ACCELEROMETER_DATA, "{\"durationMs\":-1}");
        calls.runUntil(() -> !shadowOf(sensorManager).getListeners().isEmpty());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{1.5f, 2f, 9.5f}).build());
        assertEquals("{\"name\":\"accelerometerData\",\"data\":{\"x\":1.5,\"y\":2,\"z\":9.5}}", calls.reply(stream, "event", 0));
        calls.notify(stream, "stop");
        assertEquals("", calls.reply(stream, "done", 0));
    }

    @Test
    public void zeroReadingsStillCountAsResponses() throws Exception {
        // The phone lies flat (x 0), in the dark (0 lux) and covered (0 cm).
        android.hardware.Sensor[] sensors = {
                addSensor(android.hardware.Sensor.TYPE_ACCELEROMETER, "android.hardware.sensor.accelerometer"),
                addSensor(android.hardware.Sensor.TYPE_LIGHT, "android.hardware.sensor.light"),
                addSensor(android.hardware.Sensor.TYPE_PROXIMITY, "android.hardware.sensor.proximity")};
        int[] requests = {IPC.request.GET_ACCELEROMETER_DATA, IPC.request.GET_LIGHT_DATA, IPC.request.GET_PROXIMITY_DATA};
        DeviceBridge calls = new DeviceBridge("sensor");
        String[] streams = new String[requests.length];
        for (int i = 0; i < requests.length; i++) {
            streams[i] = calls.open(requests[i], "{\"durationMs\":4000}");
        }
        calls.runUntil(() -> shadowOf(sensorManager).getListeners().size() == sensors.length);
        for (android.hardware.Sensor sensor : sensors) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0f, 0f, 9.8f}).build());
        }
        for (String stream : streams) {
            assertEquals("", calls.reply(stream, "done", 0));
        }
        for (org.json.JSONObject reply : calls.app.replies) {
            assertNotEquals(reply.toString(), "error", reply.optString("role"));
        }
    }

    @Test
    public void missingOrSilentSensorsAndDeviceChecks() throws Exception {
        DeviceBridge calls = new DeviceBridge("sensor");
        assertEquals("error:notSupported", calls.call(IPC.request.GET_GYROSCOPE_DATA, "{\"durationMs\":5000}"));
        addSensor(android.hardware.Sensor.TYPE_LIGHT, "android.hardware.sensor.light");
        assertEquals("error:sensorIsNotResponding", calls.call(IPC.request.GET_LIGHT_DATA, "{\"durationMs\":5000}"));
        assertEquals("false", calls.call(IPC.request.IS_PEN_SUPPORTED, "{}"));
        assertEquals("error:notSupported", calls.call(IPC.request.IS_FINGERPRINT_WORKING, "{}"));
    }
}
