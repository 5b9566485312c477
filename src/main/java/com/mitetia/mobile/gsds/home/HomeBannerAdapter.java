/*
 * Supplies an endlessly looping banner of three drawables to a Gallery. Each position maps to a
 * picture by position modulo three, so position 4 shows the second picture.
 */
package com.mitetia.mobile.gsds.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.mitetia.mobile.gsds.R;

/**
 * 主页滚动幻灯图适配器（循环滚动）
 */
public class HomeBannerAdapter extends BaseAdapter {

	private static final int[] PICS = { R.drawable.home_activity_top02_gallery_pic01,
			R.drawable.home_activity_top02_gallery_pic02, R.drawable.home_activity_top02_gallery_pic03 };

	private Context context;

	public HomeBannerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// The huge count lets the gallery scroll almost without end, while the modulo cycles the
		// images.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return PICS[position % PICS.length];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; otherwise a new one is built.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setImageResource(PICS[position % PICS.length]);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		return imageView;
	}
}
