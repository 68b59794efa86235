/*
 * Reports the end of a sync and whether it succeeded, via isSuccess.
 */
package ro.jaldatro.series.application.events;

public class EventSyncComplete {
	
	private boolean success;

	public EventSyncComplete(boolean success) {
		this.success = success;
	}
	
	public boolean isSuccess() {
		return success;
	}

}
