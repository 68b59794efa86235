/*
 * Marks the start of a sync; it carries no data, so only its type matters.
 */
package ro.jaldatro.series.application.events;

public class EventSyncStarted {

	public EventSyncStarted() {
		
	}
	
}
