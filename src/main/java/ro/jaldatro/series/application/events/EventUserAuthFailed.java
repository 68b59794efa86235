/*
 * Reports a failed user authentication, carrying the Throwable that caused it.
 */
package ro.jaldatro.series.application.events;

public class EventUserAuthFailed {
	
	private Throwable exception;
	
	public EventUserAuthFailed(Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}

}
