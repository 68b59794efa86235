/*
 * Models one tracked series: name, season and episode reached, a link, next air time, comments, a
 * status and a last-updated time. The nested State enum ties each status to a drawable, a label
 * and a sort rank. serialize and deSerialize share key names, and updateFromItem, clone and
 * checkChanges copy or compare the same eight fields, so a new field belongs in all of them.
 */
package ro.jaldatro.series.application.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ro.jaldatro.series.R;

public class Series implements Comparable<Series> {

	/**
	 * Each constant carries a drawable (resource) and a description string (descRes); declaration
	 * order fixes both the sort order in compareTo and label positions from getItemStringArray.
	 */
	public enum State {
		RUNNING(R.drawable.circle_green, R.string.series_state_running), ON_HOLD(R.drawable.circle_yellow, R.string.series_state_on_hold), UNKNOWN(R.drawable.circle_red, R.string.series_state_unknown), FINISHED(R.drawable.circle_white,
				R.string.series_state_finished), UNWORTHY(R.drawable.circle_orange, R.string.series_state_unworthy);

		public int resource;
		public int descRes;

		private State(int resource, int descRes) {
			this.resource = resource;
			this.descRes = descRes;
		}

		/**
		 * Labels come out in ordinal order, so position i describes State.values()[i]; for example
		 * position 1 is the ON_HOLD description.
		 */
		public static CharSequence[] getItemStringArray(Context context) {
			CharSequence[] items = new CharSequence[State.values().length];
			for (int i = 0; i < State.values().length; i++) {
				items[i] = context.getString(State.values()[i].descRes);
			}
			return items;
		}
	}

	private String name;
	private int currentSeason;
	private int currentEpisode;
	private String imdbLink;
	/**
	 * Boxed so it may be null; deSerialize fills it through optLong, which gives 0 rather than
	 * null when the key is absent.
	 */
	private Long nextEpisodeAir;
	private String comments;
	private State state = State.UNKNOWN;
	private long updated;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCurrentSeason() {
		return currentSeason;
	}

	public void setCurrentSeason(int currentSeason) {
		this.currentSeason = currentSeason;
	}

	public int getCurrentEpisode() {
		return currentEpisode;
	}

	public void setCurrentEpisode(int currentEpisode) {
		this.currentEpisode = currentEpisode;
	}

	public String getImdbLink() {
		return imdbLink;
	}

	public void setImdbLink(String imdbLink) {
		this.imdbLink = imdbLink;
	}

	public Long getNextEpisodeAir() {
		return nextEpisodeAir;
	}

	public void setNextEpisodeAir(Long nextEpisodeAir) {
		this.nextEpisodeAir = nextEpisodeAir;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	@Override
	public String toString() {
		return String.format("(n: %s, s: %s, e: %s)", name, currentSeason, currentEpisode);
	}

	/**
	 * Copies all eight fields, name and updated included, so afterwards checkChanges against item
	 * returns false.
	 */
	public void updateFromItem(Series item) {
		this.setComments(item.getComments());
		this.setCurrentEpisode(item.getCurrentEpisode());
		this.setCurrentSeason(item.getCurrentSeason());
		this.setImdbLink(item.getImdbLink());
		this.setName(item.getName());
		this.setNextEpisodeAir(item.getNextEpisodeAir());
		this.setState(item.getState());
		this.setUpdated(item.getUpdated());
	}

	@Override
	public Series clone() throws CloneNotSupportedException {
		Series clone = null;
		try {
			clone = (Series)super.clone();
		}
		catch (CloneNotSupportedException e) {

		}

		if (clone == null) {
			clone = new Series();
		}
		clone.setComments(this.getComments());
		clone.setCurrentEpisode(this.getCurrentEpisode());
		clone.setCurrentSeason(this.getCurrentSeason());
		clone.setImdbLink(this.getImdbLink());
		clone.setName(this.getName());
		clone.setNextEpisodeAir(this.getNextEpisodeAir());
		clone.setState(this.getState());
		clone.setUpdated(this.getUpdated());

		return clone;
	}

	/**
	 * True when any of the eight fields differs; two items alike except currentEpisode 3 versus 4
	 * give true.
	 */
	public boolean checkChanges(Series item) {
		boolean different = !(checkEqualObjects(item.getComments(), this.getComments()) && //
				item.getCurrentEpisode() == (this.getCurrentEpisode()) && //
				item.getCurrentSeason() == this.getCurrentSeason() && //
				checkEqualObjects(item.getImdbLink(), this.getImdbLink()) && //
				checkEqualObjects(item.getName(), this.getName()) && //
				checkEqualObjects(item.getNextEpisodeAir(), this.getNextEpisodeAir()) && //
				item.getState().equals(this.getState()) && //
				item.getUpdated() == this.getUpdated());

		return different;
	}

	/**
	 * Two nulls count as equal, a null against a non-null as unequal, otherwise equals decides.
	 */
	private boolean checkEqualObjects(Object o1, Object o2) {
		return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2));
	}

	/**
	 * Missing keys read as defaults: optString gives an empty string, optInt and optLong give 0.
	 * The state is looked up by constant name, matching what serialize writes.
	 */
	public static Series deSerialize(JSONObject jsonObject) {
		Series item = new Series();
		item.setName(jsonObject.optString("name"));
		item.setCurrentSeason(jsonObject.optInt("currentSeason"));
		item.setCurrentEpisode(jsonObject.optInt("currentEpisode"));
		item.setImdbLink(jsonObject.optString("imdbLink"));
		item.setNextEpisodeAir(jsonObject.optLong("nextEpisodeAir"));
		item.setState(State.valueOf(jsonObject.optString("state")));
		item.setComments(jsonObject.optString("comments"));
		item.setUpdated(jsonObject.optLong("updated"));
		return item;
	}

	/**
	 * State is stored as its constant name, so reordering the enum does not change saved data.
	 */
	public static JSONObject serialize(Series item) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", item.getName());
			json.put("currentSeason", item.getCurrentSeason());
			json.put("currentEpisode", item.getCurrentEpisode());
			json.put("imdbLink", item.getImdbLink());
			json.put("nextEpisodeAir", item.getNextEpisodeAir());
			json.put("state", item.getState().name());
			json.put("comments", item.getComments());
			json.put("updated", item.getUpdated());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public int compareTo(Series another) {
		// RUNNING (0) against FINISHED (3) gives -3, so running series sort first; equal states
		// fall to case-sensitive name comparison.
		if(this.getState() != another.getState())
			return this.getState().ordinal() - another.getState().ordinal();
		else
			return this.getName().compareTo(another.getName());
	}
}
