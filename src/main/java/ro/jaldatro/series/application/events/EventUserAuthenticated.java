/*
 * Reports a successful sign-in, carrying the Drive API About record for the account.
 */
package ro.jaldatro.series.application.events;

import com.google.api.services.drive.model.About;

public class EventUserAuthenticated {

	private About about;
	
	public EventUserAuthenticated(About about) {
		this.about = about;
		
	}

	public About getAbout() {
		return about;
	}
	
}
