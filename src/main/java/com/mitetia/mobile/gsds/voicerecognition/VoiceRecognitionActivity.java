/*
 * Gets one phrase of speech from the system recognizer and returns it to the caller. onCreate
 * launches a free-form recognition intent, and onActivityResult returns the top result as extra
 * "text". Every failure goes through fail, which also returns RESULT_OK but adds flag "fail" and a
 * msg, so callers must check flag rather than resultCode.
 */
package com.mitetia.mobile.gsds.voicerecognition;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * 语音识别：交给系统语音识别程序，返回识别文本(extra "text")；失败时 flag=fail 及 msg
 */
public class VoiceRecognitionActivity extends Activity {

	private static final int REQUEST_CODE_RECOGNIZE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话");
		try {
			startActivityForResult(intent, REQUEST_CODE_RECOGNIZE);
		} catch (ActivityNotFoundException e) {
			fail("未找到语音识别程序!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_RECOGNIZE) {
			return;
		}
		// A cancelled recognizer and a missing result intent are both reported as cancelled.
		if (resultCode != RESULT_OK || data == null) {
			fail("语音识别已取消!");
			return;
		}
		ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (results == null || results.isEmpty()) {
			fail("未识别到语音!");
			return;
		}
		Intent intent = new Intent();
		// Only the first result, the recognizer's best match, is returned.
		intent.putExtra("text", results.get(0));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void fail(String msg) {
		Intent intent = new Intent();
		intent.putExtra("flag", "fail");
		intent.putExtra("msg", msg);
		setResult(RESULT_OK, intent);
		finish();
	}
}
