/*
 * Each test posts bridge actions from a page and checks both the answer and the side effect that
 * Robolectric's shadow services record, such as inserted media rows, sensor listeners, vibration
 * length or intents started outside the app. The choose helper plays a page's file input from end
 * to end: it opens the chooser through the WebView's chrome client, then returns the picker's
 * result to the activity that launched it.
 */
package com.welradex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.bridge.EdgeLogicHolder;
import app.util.WxRegisterReceiver;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class DeviceTest extends AppTest {
    /**
     * Base64 data sent to saveImg inside a data:image/png URL.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    @Test
    public void clipboardKeepsWhatWasWritten() throws Exception {
        assertTrue(call("writeToClipboard", "{\"text\":\"copied text\",\"label\":\"l\"}").getBoolean("success"));
        assertEquals("copied text", call("readFromClipboard", "{}").getString("payload"));
    }

    @Test
    public void shareFileOffersTheFileThroughTheFileProvider() throws Exception {
        File file = new File(app.main.get().getFilesDir(), "report.txt");
        Files.write(file.toPath(), new byte[]{1});
        assertTrue(call("shareFile", new JSONObject().put("filePath", file.getPath()).toString()).getBoolean("success"));
        // The first intent started outside the app carries the SEND intent in its EXTRA_INTENT
        // extra, the way a chooser intent does.
        Intent send = app.intents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A file directly under getFilesDir maps to the provider's files/ path, so report.txt is
        // offered as .../files/report.txt.
        assertEquals("content://com.welradex.app.fileprovider/files/report.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A path with no file behind it answers success false instead of sharing anything.
        assertFalse(call("shareFile", "{\"filePath\":\"/no/such/file\"}").getBoolean("success"));
    }

    @Test
    public void saveImgAddsThePictureToTheCollection() throws Exception {
        assertTrue(call("saveImg", "{\"imgBase64\":\"data:image/png;base64," + PNG + "\"}").getBoolean("success"));
        // The first insert into the content resolver is the saved picture's row. Its values give
        // the MIME type, the Pictures folder and a .png name.
        ContentValues saved = shadowOf(app.main.get().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
        // With no imgBase64 in the request, the action answers success false.
        assertFalse(call("saveImg", "{}").getBoolean("success"));
    }

    @Test
    public void motionSensorsReportToTheScreenThatAskedForThem() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors are added to the shadow manager so that the screens can find them and
        // listen to them.
        sensors.addSensor(gyroscope);
        sensors.addSensor(accelerometer);
        assertTrue(call("motionSensors", "{\"open\":true,\"updateInterval\":0.1}").getBoolean("success"));
        openDemo();
        // The edge page and the demo page both open the sensors, so each event below has to reach
        // both screens.
        assertTrue(call("demo", "motionSensors", "{\"open\":true,\"updateInterval\":0.1}").getBoolean("success"));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{1f, 2f, 3f}).build(), gyroscope);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.5f}).build(), accelerometer);
        // Events turn into scripts that the WebViews evaluate, so the driver runs until idle
        // before the output is checked.
        app.settle();
        assertShown("[edge] window.bridge.handleEvent('EVENT_GYRO', {\"x\":1.0,\"y\":2.0,\"z\":3.0})");
        assertShown("[edge] window.bridge.handleEvent('EVENT_ACCELEROMETER', {\"x\":0.0,\"y\":0.0,\"z\":9.5})");
        assertShown("[@demo] window.bridge.handleEvent('EVENT_GYRO', {\"x\":1.0,\"y\":2.0,\"z\":3.0})");
        assertShown("[@demo] window.bridge.handleEvent('EVENT_ACCELEROMETER', {\"x\":0.0,\"y\":0.0,\"z\":9.5})");
        call("motionSensors", "{\"open\":false}");
        // Closing from the edge page removes the main activity's own listener.
        assertFalse(sensors.hasListener(app.main.get().sensorListener));
    }

    @Test
    public void impactFeedbackVibrates() throws Exception {
        assertTrue(call("impactFeedback", "{\"duration\":30,\"amplitude\":128}").getBoolean("success"));
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // The requested duration in milliseconds reaches the vibrator. The amplitude is not
        // checked.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void analyticsInitialiseAndRecordEvents() throws Exception {
        assertTrue(call("initUM", "{}").getBoolean("success"));
        assertTrue(call("recordEvent", "{\"event\":\"open\",\"params\":{\"page\":\"home\",\"empty\":\"\"}}").getBoolean("success"));
        // recordEvent succeeds with params, including an empty value, and with no params at all.
        assertTrue(call("recordEvent", "{\"event\":\"open\"}").getBoolean("success"));
    }

    @Test
    public void weChatPayAnswersFalseWithoutTheWeChatApp() throws Exception {
        assertTrue(call("initWeChatSDK", "{\"appId\":\"wx1\"}").getBoolean("success"));
        // Initialising the SDK must register a WxRegisterReceiver with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof WxRegisterReceiver));
        String pay = "{\"appId\":\"wx1\",\"partnerId\":\"p\",\"prepayId\":\"pp\",\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}";
        // No app under Robolectric can take the payment, so the request answers success false.
        assertFalse(call("requestWeChatPay", pay).getBoolean("success"));
    }

    /** A page's file input: the chooser opens, then the picker's result (or none) reaches the page's callback. */
    private Uri[] choose(Activity activity, WebView view, int resultCode, Intent data) {
        // The holder starts as {Uri.EMPTY}, so a callback that received null can be told apart
        // from a callback that was never called.
        Uri[][] chosen = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // True means the chooser launched the picker and will answer the callback.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() {
                return MODE_OPEN;
            }

            @Override public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override public boolean isCaptureEnabled() {
                return false;
            }

            @Override public CharSequence getTitle() {
                return null;
            }

            @Override public String getFilenameHint() {
                return null;
            }

            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        }));
        ShadowActivity shadow = shadowOf(activity);
        // The intent that the activity started for a result is answered with the given code and
        // data, as the picker would answer it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        return chosen[0];
    }

    @Test
    public void fileChooserAnswersThePageThatOpenedIt() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/1");
        assertArrayEquals(new Uri[]{picked}, choose(app.main.get(), EdgeLogicHolder.instance.webView, Activity.RESULT_OK, new Intent().setData(picked)));
        // Answering clears the stored callback, so the next chooser starts with nothing left over.
        assertNull(app.main.get().fileChooserCallback);
        // A cancelled picker passes null to the page.
        assertNull(choose(app.main.get(), EdgeLogicHolder.instance.webView, Activity.RESULT_CANCELED, null));
        openDemo();
        // A simple app's WebView is answered through its own activity rather than through the main
        // one.
        assertArrayEquals(new Uri[]{picked}, choose(app.simpleApps.get("demo").get(), app.simpleApps.get("demo").get().webView, Activity.RESULT_OK, new Intent().setData(picked)));
    }
}
