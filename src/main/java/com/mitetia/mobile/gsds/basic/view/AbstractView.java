/*
 * Base for views that inflate their Android view hierarchy once, in the constructor, by calling
 * the subclass's init with an inflater built from the given context; getView returns that result.
 */
package com.mitetia.mobile.gsds.basic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class AbstractView {
	
	private View view;
	private LayoutInflater layoutInflater;
	
	public AbstractView(Context context) {
		this.layoutInflater = LayoutInflater.from(context);
		view = init(layoutInflater);
	}
	
	public View getView() {
		return view;
	}

	protected abstract View init(LayoutInflater layoutInflater);

}
