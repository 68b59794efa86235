package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner: an empty view that loads no ad and uses no network.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		// No ad is ever requested, so the unit id is not kept.
	}

	public void setAdSize(AdSize adSize) {
		// The view stays empty whatever the size.
	}

	/**
	 * Like a banner whose ad has not loaded, the view takes no room.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest adRequest) {
		Log.i("AdView", "ads are not served by this stand-in");
	}
}
