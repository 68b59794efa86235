package ro.jaldatro.series.application.events;

/**
 * The success flag decides whether pending deletions are cleared.
 */
public class EventSyncComplete {
	
	private boolean success;

	public EventSyncComplete(boolean status) {
		this.success = status;
	}
	
	public boolean isSuccess() {
		return success;
	}

}
