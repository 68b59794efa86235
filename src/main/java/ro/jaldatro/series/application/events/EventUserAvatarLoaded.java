/*
 * Delivers the user's avatar image once loaded, as a Bitmap for listeners.
 */
package ro.jaldatro.series.application.events;

import android.graphics.Bitmap;

public class EventUserAvatarLoaded {
	
	private Bitmap bitmap;
	
	public EventUserAvatarLoaded(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

}
