package ro.jaldatro.series.application.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ro.jaldatro.series.Utils;
import ro.jaldatro.series.application.GDriveSession;
import ro.jaldatro.series.application.SeriesApplication;
import ro.jaldatro.series.application.events.EventItemUpdated;
import ro.jaldatro.series.application.events.EventSyncComplete;

import roboguice.event.EventManager;
import roboguice.event.Observes;

@Singleton
public class SeriesManager implements Handler.Callback {

	/**
	 * Kept sorted after every add, update and load, relying on Series.compareTo.
	 */
	private List<Series> seriesList = new ArrayList<Series>();
	/**
	 * Holds removed items until a sync succeeds, so the sync can delete them remotely.
	 */
	private List<Series> deletedItems = new ArrayList<Series>();
	/**
	 * The deletions the running sync sends; only these are dropped when it succeeds.
	 */
	private List<Series> syncedDeletions = new ArrayList<Series>();
	/**
	 * Stays INITIALIZING until the local cache load finishes; requestSync refuses until then.
	 */
	private State state = State.INITIALIZING;
	
	@Inject
	GDriveSession gDriveSession;
	
	@Inject
	EventManager eventManager;
	
	public static enum State {
		INITIALIZING, IDLE, SYNCING
	}

	private static final int WHAT_SYNC_REQUESTED = 1;
	private static final int WHAT_LOAD_LOCAL = 2;

	private Handler syncHandler;

	public SeriesManager() {
		if (seriesList == null) {
			seriesList = new ArrayList<Series>();
		}
		
		// loading and syncing run on a dedicated background thread
		HandlerThread ht = new HandlerThread("syncThread");
		ht.start();

		syncHandler = new Handler(ht.getLooper(), this);
	}

	/**
	 * Guice calls this once the fields are injected, so the load can fire events. The cache load
	 * is queued first, so it runs before any later sync message on the same thread.
	 */
	@Inject
	void loadLocalCache() {
		syncHandler.sendEmptyMessage(WHAT_LOAD_LOCAL);
	}

	/**
	 * A null result keeps the current list and fires no update event.
	 */
	private void seriesLoaded(List<Series> seriesList) {
		if (seriesList != null) {
			Collections.sort(seriesList);
			this.seriesList = seriesList;
			eventManager.fire(new EventItemUpdated());
		}

	}
	
	public void add(Series series) {
		series.setUpdated(System.currentTimeMillis());
		seriesList.add(series);
		Collections.sort(seriesList);
		// Re-adding a deleted name cancels its pending deletion.
		Series deletedItem = Utils.findSeriesInList(deletedItems, series.getName());
		if (deletedItem != null) {
			deletedItems.remove(deletedItem);
		}
	}

	public List<Series> list() {
		return seriesList;
	}

	public Series get(String name) {
		for (Series series : seriesList) {
			if (name.equals(series.getName())) {
				return series;
			}
		}
		return null;
	}

	/**
	 * Every entry with a matching name is updated and restamped.
	 */
	public void update(Series series) {
		for (Series oldSeries : seriesList) {
			if (oldSeries.getName().equals(series.getName())) {
				oldSeries.updateFromItem(series);
				oldSeries.setUpdated(System.currentTimeMillis());
			}
		}
		Collections.sort(seriesList);

	}

	public void delete(String itemName) {
		Iterator<Series> iterator = seriesList.iterator();
		while (iterator.hasNext()) {
			Series series = iterator.next();
			if (series.getName().equals(itemName)) {
				deletedItems.add(series);
				iterator.remove();
			}
		}

		requestSync();
	}

	/**
	 * The state turns SYNCING as soon as a sync is requested, so edits wait until it ends.
	 */
	public synchronized void requestSync() {
		if (this.getState() != State.IDLE) {
			Utils.showToast(SeriesApplication.instance(), "Sync in progress please wait");
		} else {
			setState(State.SYNCING);
			syncHandler.removeMessages(WHAT_SYNC_REQUESTED);
			syncHandler.sendEmptyMessage(WHAT_SYNC_REQUESTED);
		}
	}
	
	/**
	 * Synchronized because the sync thread writes the state while UI callers read it.
	 */
	public synchronized State getState() {
		return state;
	}
	
	private synchronized void setState(State state) {
		this.state = state;
	}

	// === event callbacks for done saving ===
	public void handleDoneSaving(@Observes EventSyncComplete event) {
		// Deletions are dropped only after a successful sync, so a failed one retries them.
		if (event.isSuccess()) {
			deletedItems.removeAll(syncedDeletions);
		}
	}

	@Override
	public boolean handleMessage(Message message) {

		switch (message.what) {
		case WHAT_SYNC_REQUESTED:
			setState(State.SYNCING);
			// Runs on the sync thread on copies; the returned list replaces seriesList when not null.
			syncedDeletions = new ArrayList<Series>(deletedItems);
			seriesLoaded(gDriveSession.syncItems(new ArrayList<Series>(list()), syncedDeletions));
			setState(State.IDLE);
			break;
		case WHAT_LOAD_LOCAL:
			File cacheFile = new File(SeriesApplication.instance().getFilesDir(), "SeriesCache");
			try {
				// A missing cache file is only printed and leaves the list empty; the state still
				// becomes IDLE.
				seriesLoaded(Utils.loadItemsFromInputStream(new FileInputStream(cacheFile)));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			setState(State.IDLE);
			break;
		}
		return false;
	}

}
