/*
 * Records microphone audio into a timestamp-named file in the public music directory as soon as
 * the screen opens, and shows the elapsed time. Buttons and the timer are wired only after the
 * recorder starts. Finish stops the recording and returns the file path with RESULT_OK. Cancel,
 * which the back key also triggers, stops the recording and deletes the file. A 100 ms timer
 * counts time off the UI thread, posts each display update to it, and clicks finish itself after
 * 60 minutes.
 */
package com.mitetia.mobile.gsds.recorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.util.SystemDateFormat;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderActivity extends Activity {
	private MediaRecorder recorder;
	private String filePath;

	private TextView recordTime;
	private Timer timer;
	/**
	 * Minutes, seconds and tenths of a second; written on the timer thread and read on the UI
	 * thread by updateRecordTimeThread.
	 */
	private int mm = 0;
	private int ss = 0;
	private int sss = 0;

	private Button finishButton;
	private Button cancelButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏顶部标题栏
		setContentView(R.layout.recorder_activity);
		
		File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
		String fileName = SystemDateFormat.systemDateFormat() + ".mp3";
		
		filePath = fileDir.getAbsolutePath() + File.separator + fileName;
		// MediaRecorder calls must keep this order (source, output format, output file, encoder,
		// prepare, start), because setting the encoder before the output format fails.
		try{
			recorder=new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(filePath);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start(); 
		}catch(Exception e){
			// On any setup failure the caller still gets RESULT_OK but no filePath extra, and
			// since this returns early the buttons and timer are never created.
			setResult(RESULT_OK, null);
			finish();
			return;
		}	
		this.setButtonListener();
		this.setTimer();
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Routes back through the cancel handler, so leaving this way discards the recording.
        	cancelButton.performClick();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//未按完成或取消就销毁时释放录音和计时器
		if(recorder!=null){
			// Both button handlers set recorder to null, so this runs only when the screen is
			// destroyed without finish or cancel.
			recorder.release();
			recorder = null;
		}
		if(timer!=null){
			timer.cancel();
		}
	}

	private void setButtonListener(){
		finishButton = (Button) this.findViewById(R.id.btn_record_finish);
		cancelButton = (Button) this.findViewById(R.id.btn_record_cancel);
		finishButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stop comes before release so recording ends before the recorder's resources are
				// freed.
				recorder.stop();
				recorder.release();
				recorder = null;
				timer.cancel();
				// The launching intent is reused as the result carrier, with filePath added as an
				// extra.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putString("filePath",filePath);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				recorder.stop();
				recorder.release();
				recorder = null;
				timer.cancel();
				try{
					File file = new File(filePath);
					// A failed delete is ignored; setResult is never called, so the caller gets
					// the default RESULT_CANCELED.
					file.delete();
				}catch(Exception e){
					
				}
				finish();
			}
		});
	}
	
	private void setTimer(){
		final Runnable updateRecordTimeThread=new Runnable(){
			@Override
			public void run() {
				// Example: mm=3, ss=7, sss=4 displays "03:07:4".
				recordTime.setText(String.format("%02d",mm) + ":" + String.format("%02d", ss) + ":" + sss);
			}
		};
		recordTime = (TextView) this.findViewById(R.id.txt_record_time);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick is 100 ms, so sss counts tenths; on the tenth tick it exceeds 9,
				// resets to 0 and ss advances.
				sss++;
				// The limit is checked only when a second would roll over, so from 59:59 the task
				// stops at the full 60 minutes and clicks finish on the UI thread, where the
				// handler touches the recorder and views.
				if(sss>9){
					//最多录音60分钟
					if(mm==59&&ss==59){
						cancel(); // 停止计时，在界面线程点击完成
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								finishButton.performClick();
							}
						});
						return;
					}
					sss = 0;
					ss++;
					if(ss>59){
						ss = 0;
						mm++;
					}
				}
				runOnUiThread(updateRecordTimeThread);
			}
		};
		timer = new Timer();
		// No initial delay, so the first tick right away shows 00:00:1.
		timer.schedule(timerTask, 0, 100);
	}
}
