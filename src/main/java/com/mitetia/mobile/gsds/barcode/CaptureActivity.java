/*
 * Reads a barcode from the live camera preview and returns its text. When the preview surface is
 * created, the camera opens and feeds every frame to onPreviewFrame. Frames that fail to decode
 * are ignored until one succeeds; then the camera is released and the text is returned as extra
 * "text" with RESULT_OK. closeCamera releases the camera on surface destruction, on a successful
 * decode, or on a pause while finishing.
 */
package com.mitetia.mobile.gsds.barcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mitetia.mobile.gsds.R;

import org.apache.log4j.Logger;

/**
 * 二维码扫描：解码摄像头预览帧，返回extra "text"
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final Logger log = Logger.getLogger(CaptureActivity.class);

	private Camera camera;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏顶部标题栏
		setContentView(R.layout.capture_activity);
		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.getHolder().addCallback(this);
		Button cancelButton = (Button) findViewById(R.id.btn_cancel_scan);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// On any failure a toast is shown and the activity finishes without setting a result,
			// so the caller gets RESULT_CANCELED.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			log.error("打开摄像头失败", e);
			Toast.makeText(this, "无法打开摄像头!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole preview frame is the luminance source: no crop offset, full width and height,
		// and no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // 本帧未识别到二维码，继续扫描
		} finally {
			// The reader is shared across frames, so it is reset after every attempt, whether
			// decoding succeeded or not.
			reader.reset();
		}
		// Closing first removes the preview callback, so no more frames arrive once a result is
		// set.
		closeCamera();
		Intent intent = new Intent();
		intent.putExtra("text", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a pause that ends the activity releases the camera here; surfaceDestroyed handles
		// the other cases.
		if (isFinishing()) {
			closeCamera();
		}
	}

	private void closeCamera() {
		// The null check makes repeated calls harmless. Clearing the callback before stopPreview
		// stops further frames from reaching onPreviewFrame.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
