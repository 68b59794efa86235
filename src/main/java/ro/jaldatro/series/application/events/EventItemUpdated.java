package ro.jaldatro.series.application.events;

/**
 * Event that lets know we have an updated item list
 */
public class EventItemUpdated {

	/**
	 * Carries no data; listeners reread the manager's list.
	 */
	public EventItemUpdated() {

	}
}
