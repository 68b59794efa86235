package ro.jaldatro.series.application.events;

/**
 * Carries the exception from a failed authentication attempt.
 */
public class EventUserAuthFailed {
	
	private Throwable e;
	
	public EventUserAuthFailed(Throwable e) {
		this.e = e;
	}

	public Throwable getE() {
		return e;
	}

}
