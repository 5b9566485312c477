/*
 * Robolectric tests of the device features a web page reaches through WebViewActivity's jso
 * bridge: audio recording, QR scanning and speech recognition. Each flow posts a JSON message with
 * a method and a taskId and opens the activity the page started for a result. It drives that
 * activity, feeds its result back to the web view and checks the javascript onSuccess or onError
 * call that carries the same taskId. Two MediaRecorder shadows record the thread that stops a
 * recording or make the start fail. Other tests check that the timer and the microphone are
 * released when the recorder closes.
 */
package com.mitetia.mobile.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mitetia.mobile.gsds.barcode.CaptureActivity;
import com.mitetia.mobile.gsds.recorder.RecorderActivity;
import com.mitetia.mobile.gsds.voicerecognition.VoiceRecognitionActivity;
import com.mitetia.mobile.gsds.webview.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Voice recording, QR scanning and voice recognition, from the page's bridge call to its callback. */
public class DeviceTest extends AppTest {

	/**
	 * Checks that the for-result intent targets the expected class, then builds that class from
	 * the same intent so it sees the page's extras.
	 */
	private static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> c) {
		assertEquals(c.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, started.intent).setup().get();
	}

	@Test
	public void recordingIsUploadedAsAttachment() throws Exception {
		WebViewActivity w = WebTest.page();
		// type 3 makes the page open the recorder, and taskId 3 must come back in the callback.
		w.jso.postMessage("{\"method\":\"attachment\",\"taskId\":3,\"type\":3}");
		ShadowActivity.IntentForResult started = shadowOf(w).getNextStartedActivityForResult();
		RecorderActivity recorder = open(started, RecorderActivity.class);
		final TextView time = (TextView) recorder.findViewById(R.id.txt_record_time);
		// Waits until the time label moves off its zero text, which shows recording has started.
		await(() -> !"00:00:0".equals(time.getText().toString()));
		recorder.findViewById(R.id.btn_record_finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		Intent result = shadowOf(recorder).getResultIntent();
		// The recorder returns only a path, so the test writes 2048 bytes there to make the
		// reported size predictable.
		File sound = new File(result.getStringExtra("filePath"));
		FileOutputStream out = new FileOutputStream(sound);
		out.write(new byte[2048]);
		out.close();
		// Delivering the result makes the page process the file and call onSuccess with taskId 3
		// and the fileName and size in its data.
		shadowOf(w).receiveResult(started.intent, Activity.RESULT_OK, result);
		await(() -> WebTest.lastUrl(w).startsWith("javascript:onSuccess(3, {\""));
		Map<String, Object> data = WebTest.callbackData(WebTest.lastUrl(w));
		assertEquals(sound.getName(), data.get("fileName"));
		assertEquals(2048, data.get("size"));
	}

	/** Notes the thread that stops the recording. */
	@Implements(MediaRecorder.class)
	public static class StopThread extends ShadowMediaRecorder {
		/**
		 * Static so the test can read it after the activity has called stop.
		 */
		static Thread thread;

		@Implementation
		protected void stop() {
			thread = Thread.currentThread();
			super.stop();
		}
	}

	@Test
	@Config(shadows = StopThread.class)
	public void recordingFinishesOnItsOwnAtSixtyMinutes() throws Exception {
		RecorderActivity recorder = start(RecorderActivity.class);
		// Setting the private mm and ss counters to 59 puts the elapsed time at 59:59, so the
		// activity reaches its own sixty-minute limit within the wait.
		for (String name : new String[] { "mm", "ss" }) {
			Field f = RecorderActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(recorder, 59);
		}
		await(() -> recorder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		assertTrue(shadowOf(recorder).getResultIntent().getStringExtra("filePath").endsWith(".mp3"));
		assertEquals(Looper.getMainLooper().getThread(), StopThread.thread); // 在界面线程点击完成
	}

	@Test
	public void cancelledRecordingLeavesNoFile() throws Exception {
		RecorderActivity recorder = start(RecorderActivity.class);
		// The file is created at the path the recorder chose, so cancel has something to delete.
		File sound = new File((String) field(recorder, "filePath"));
		sound.getParentFile().mkdirs();
		assertTrue(sound.createNewFile());
		recorder.findViewById(R.id.btn_record_cancel).performClick();
		assertFalse(sound.exists());
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void recorderClosedWithoutButtonReleasesMicrophone() throws Exception {
		// Built with a controller so the screen can be closed through the lifecycle alone, without
		// the finish or cancel buttons.
		ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class).setup();
		MediaRecorder microphone = (MediaRecorder) field(controller.get(), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(microphone).getState());
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
		assertCancelled((Timer) field(controller.get(), "timer"));
	}

	/** A recorder that can't start, as on a phone without the microphone permission. */
	@Implements(MediaRecorder.class)
	public static class NoMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new RuntimeException("start failed");
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void recorderThatCannotStartClosesWithoutTiming() throws Exception {
		ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class).setup();
		RecorderActivity recorder = controller.get();
		// When start throws, the activity finishes at once and never creates its timer, but
		// destroy must still release the recorder it made.
		assertTrue(recorder.isFinishing());
		assertNull(field(recorder, "timer"));
		MediaRecorder microphone = (MediaRecorder) field(recorder, "recorder");
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
	}

	@Test
	public void scannedQrCodeReachesThePage() throws Exception {
		WebViewActivity w = WebTest.page();
		w.jso.postMessage("{\"method\":\"scanQRCode\",\"taskId\":4}");
		ShadowActivity.IntentForResult started = shadowOf(w).getNextStartedActivityForResult();
		CaptureActivity capture = open(started, CaptureActivity.class);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Calling each registered surfaceCreated callback by hand is how the test gets the capture
		// screen to open its camera field.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		Camera camera = (Camera) field(capture, "camera");
		// A 240x240 preview gives frames of 240*240*3/2 = 86400 bytes: a full luminance plane plus
		// half as many chroma bytes.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(240, 240);
		camera.setParameters(parameters);

		byte[] frame = new byte[240 * 240 * 3 / 2];
		// A uniform gray frame holds no code, so the screen must keep running.
		Arrays.fill(frame, (byte) 200);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());

		BitMatrix code = new QRCodeWriter().encode("GSDS-12366", BarcodeFormat.QR_CODE, 240, 240);
		// Writes the QR modules, black as 0 and white as 255, into the luminance plane only, row
		// by row; the chroma bytes stay at 200.
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				frame[y * 240 + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// A readable frame finishes the screen, releases the camera and returns RESULT_OK with the
		// decoded text.
		assertTrue(capture.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(w).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("javascript:onSuccess(4, {text:'GSDS-12366'})", WebTest.lastUrl(w));
	}

	@Test
	public void recognizedSpeechReachesThePage() throws Exception {
		WebViewActivity w = WebTest.page();
		// Speech recognition chains two for-result activities: the page starts
		// VoiceRecognitionActivity, which in turn starts the platform recognizer.
		w.jso.postMessage("{\"method\":\"voiceRecognition\",\"taskId\":6}");
		ShadowActivity.IntentForResult started = shadowOf(w).getNextStartedActivityForResult();
		VoiceRecognitionActivity voice = open(started, VoiceRecognitionActivity.class);
		ShadowActivity.IntentForResult recognizer = shadowOf(voice).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
		// With two candidates, only the first reaches the page.
		ArrayList<String> heard = new ArrayList<String>(Arrays.asList("申报纳税", "申报"));
		shadowOf(voice).receiveResult(recognizer.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
		shadowOf(w).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(voice).getResultIntent());
		assertEquals("javascript:onSuccess(6, {text:'申报纳税'})", WebTest.lastUrl(w));

		// Reopening from the same page intent and cancelling the recognizer gives an onError call
		// with the same taskId. The page still receives RESULT_OK, and the failure is carried in
		// the result data.
		voice = open(started, VoiceRecognitionActivity.class);
		recognizer = shadowOf(voice).getNextStartedActivityForResult();
		shadowOf(voice).receiveResult(recognizer.intent, Activity.RESULT_CANCELED, null);
		shadowOf(w).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(voice).getResultIntent());
		assertEquals("javascript:onError(6, {msg:'语音识别已取消!'})", WebTest.lastUrl(w));
	}

	@Test
	public void voiceRecognitionFailsWithoutRecognizer() {
		// checkActivities(true) makes starting an unresolvable intent throw, as on a device
		// without a recognizer. The screen must then report fail with a message and finish at
		// once.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		VoiceRecognitionActivity voice = start(VoiceRecognitionActivity.class);
		Intent result = shadowOf(voice).getResultIntent();
		assertEquals("fail", result.getStringExtra("flag"));
		assertEquals("未找到语音识别程序!", result.getStringExtra("msg"));
		assertTrue(voice.isFinishing());
	}
}
