/*
 * Carries whether an editing session ended with changes, read through hasChanges.
 */
package ro.jaldatro.series.application.events;

public class EventDoneEditing {
	
	private boolean changes;
	
	public EventDoneEditing(boolean changes) {
		this.changes = changes;
	}
	
	public boolean hasChanges() {
		return changes;
	}

}
