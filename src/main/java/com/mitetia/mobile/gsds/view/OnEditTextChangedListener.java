/*
 * Base TextWatcher whose before and after callbacks do nothing, so subclasses implement only
 * onTextChanged, which stays abstract.
 */
package com.mitetia.mobile.gsds.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入框内容变化监听，只需实现onTextChanged
 */
public abstract class OnEditTextChangedListener implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public abstract void onTextChanged(CharSequence s, int start, int before, int count);

	@Override
	public void afterTextChanged(Editable s) {
	}
}
