/*
 * Holds constant event-name strings, one per user action such as adding, updating or removing a
 * series, plus settings and refresh.
 */
package ro.jaldatro.series.application;

public class FlurryEvents {
	public static final String ADD_SERIES = "Add_series";
	public static final String UPDATE_SERIES = "Update_series";
	public static final String REMOVE_SERIES = "Remove_series";
	public static final String SETTINGS = "Settings";
	public static final String REFRESH = "Refresh";
}
