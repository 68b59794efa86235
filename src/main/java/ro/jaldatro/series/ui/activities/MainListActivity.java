/*
 * Hosts the series list and slides a second panel in over it for editing or settings. onCreate
 * puts a ListFragment into content_frame, starts the Google Drive session and adds a banner ad.
 * Any EventFragmentRequested on the event bus reaches handleFragmentRequested, which builds that
 * fragment, puts it in editor_frame, sets editing and moves the ViewSwitcher forward. doneEditing,
 * reached from the back button or EventDoneEditing, clears editing and moves the switcher back.
 * The editing flag chooses which action bar items are shown. Refresh, a successful sign-in, and
 * finishing an edit with changes all request a sync, and each sync result is shown as a toast.
 */
package ro.jaldatro.series.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;

import ro.jaldatro.series.R;
import ro.jaldatro.series.Utils;
import ro.jaldatro.series.application.FlurryEvents;
import ro.jaldatro.series.application.GDriveSession;
import ro.jaldatro.series.application.SeriesApplication;
import ro.jaldatro.series.application.data.SeriesManager;
import ro.jaldatro.series.application.events.EventDoneEditing;
import ro.jaldatro.series.application.events.EventFragmentRequested;
import ro.jaldatro.series.application.events.EventSyncComplete;
import ro.jaldatro.series.application.events.EventUserAuthFailed;
import ro.jaldatro.series.application.events.EventUserAuthenticated;
import ro.jaldatro.series.ui.fragments.EditorFragment;
import ro.jaldatro.series.ui.fragments.ListFragment;
import ro.jaldatro.series.ui.fragments.SettingsFragment;

import roboguice.activity.RoboActivity;
import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.main)
// Our main list activity. It just installs the ListFragment as it's main content and manages action bar buttons
// based on what fragment is currently displayed.
public class MainListActivity extends RoboActivity {

	public static final String ITEM_NAME = "item_id";
    /**
     * True while the switcher shows the editor panel. handleFragmentRequested sets it and
     * doneEditing clears it. It is read to choose the visible menu items and to decide whether
     * back may leave the activity.
     */
    private boolean editing;

	@Inject
	EventManager eventManager;
	
	@Inject
	SeriesManager seriesManager;
	
	@Inject
	GDriveSession gDriveSession;
	
	@InjectView(R.id.main_view_switcher)
    private ViewSwitcher mainViewSwitcher;

    @InjectResource(R.anim.slide_in_from_left)
    Animation inFromLeft;
    @InjectResource(R.anim.slide_out_to_right)
    Animation outToRight;
    @InjectResource(R.anim.slide_in_from_right)
    Animation inFromRight;
    @InjectResource(R.anim.slide_out_to_left)
    Animation outToLeft;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the list goes into content_frame; every requested fragment goes into editor_frame,
        // so the list stays in place under the editor.
        fragmentTransaction.replace(R.id.content_frame, new ListFragment());
        fragmentTransaction.commit();

        // The Drive session gets this activity, and the results of anything it starts come back
        // through onActivityResult below.
        gDriveSession.initDriveSession(this);

        // Create the adView.
        AdView adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);

        // Add the adView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        LinearLayout layout = (LinearLayout)findViewById(R.id.ad_container);
        layout.addView(adView);

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the Drive session, whatever its request code, and super is not
        // called.
        gDriveSession.handleOnActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, but isFirstLaunch is true only on its first read ever, so settings
        // opens once, on the first launch.
        if (SeriesApplication.instance().isFirstLaunch()) {
            // just bring up the settings fragment
            eventManager.fire(new EventFragmentRequested(SettingsFragment.class, null));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop, so it is opened and closed once per
        // visible period.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Everything starts hidden, then one of two groups is shown: save, delete and back while
        // editing, otherwise refresh, new and settings.
        boolean isRefreshVisible = false;
		boolean isNewVisible = false;
        boolean isDeleteVisible = false;
        boolean isSaveVisible = false;
        boolean isBackVisible = false;
        boolean isSettingsVisible = false;

        if (editing) {
            isSaveVisible = true;
            isDeleteVisible = true;
            isBackVisible = true;
        } else {
            isRefreshVisible = true;
            isNewVisible = true;
            isSettingsVisible = true;
        }

        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        MenuItem add = menu.findItem(R.id.menu_new_item);
        MenuItem delete = menu.findItem(R.id.menu_delete);
        MenuItem save = menu.findItem(R.id.menu_save);
        MenuItem back = menu.findItem(R.id.menu_back);
        MenuItem settings = menu.findItem(R.id.menu_settings);

        // findItem returns null for an id missing from the inflated menu, so each item is checked
        // before its visibility is set.
        if (refresh != null) {
            refresh.setVisible(isRefreshVisible);
        }
        if (add != null) {
            add.setVisible(isNewVisible);
        }
        if (delete != null) {
            delete.setVisible(isDeleteVisible);
        }
        if (save != null) {
            save.setVisible(isSaveVisible);
        }
        if (back != null) {
            back.setVisible(isBackVisible);
        }
        if (settings != null) {
            settings.setVisible(isSettingsVisible);
        }

        // The editor_frame fragment runs after the activity's own settings, so any visibility it
        // sets on the same items overrides them.
        Fragment editorFragment = getFragmentManager().findFragmentById(R.id.editor_frame);
        if (editorFragment != null) {
            editorFragment.onPrepareOptionsMenu(menu);
        }
		super.onPrepareOptionsMenu(menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Refresh, new and settings are handled here. Any other id goes to the editor_frame
		// fragment when there is one, and is then reported as consumed whatever the fragment
		// returns; only with no such fragment does the superclass decide.
		switch (item.getItemId()) {
			case R.id.menu_refresh :
                FlurryAgent.logEvent(FlurryEvents.REFRESH);
				seriesManager.requestSync();
				break;
			case R.id.menu_new_item :
                // Passing null arguments opens the editor with no existing item, which creates a
                // new one.
                eventManager.fire(new EventFragmentRequested(EditorFragment.class, null));
				break;
            case R.id.menu_settings:
                FlurryAgent.logEvent(FlurryEvents.SETTINGS);
                eventManager.fire(new EventFragmentRequested(SettingsFragment.class, null));
				break;
            default:
                Fragment editorFragment = getFragmentManager().findFragmentById(R.id.editor_frame);
                if (editorFragment != null) {
                    editorFragment.onOptionsItemSelected(item);
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }
		}
		return consumed;
	}
	
	/**
	 * On sign-in, the account name is shown and a sync is requested at once.
	 */
	public void handleUserAuthenticated(@Observes EventUserAuthenticated event) {
		Utils.showToast(SeriesApplication.instance(), "User authenticated: " + event.getAbout().getName());
        seriesManager.requestSync();
	}

    public void handleFragmentRequested(@Observes EventFragmentRequested event) {
        editing = true;

        // create a fragment transaction to begin the transition
        FragmentManager fragmentManager = getFragmentManager();
        try {
            // newInstance creates the fragment by reflection, so the class needs an accessible
            // no-argument constructor. If that fails, the exception is printed and the switcher
            // does not move.
            Fragment fragment = event.getFragmentClass().newInstance();
            fragment.setArguments(event.getArgs());
            fragmentManager.beginTransaction().replace(R.id.editor_frame, fragment).commit();

            // Going forward, the new panel slides in from the right and the list slides out to the
            // left; doneEditing uses the mirror pair.
            mainViewSwitcher.setInAnimation(inFromRight);
            mainViewSwitcher.setOutAnimation(outToLeft);

            // This makes onPrepareOptionsMenu run again, and it now sees editing as true and shows
            // save, delete and back.
            invalidateOptionsMenu();

            mainViewSwitcher.showNext();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
	
	public void handleAuthException(@Observes EventUserAuthFailed authFailed) {
		Utils.showToast(this, "AUTH FAILED");
	}


    @Override
    public void onBackPressed() {
        // While editing, the first back press only returns to the list; back leaves the activity
        // only when doneEditing reports that nothing was open.
        if (doneEditing()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when nothing was being edited. Otherwise it hides the keyboard, clears
     * editing, slides back to the list and returns false, so callers treat the press as already
     * handled.
     */
    public boolean doneEditing() {
        boolean result = false;
        if (!editing) {
            result = true;
        } else {
            View view = this.getCurrentFocus();
            // getCurrentFocus is null when no view has focus, and then there is no window token to
            // hide the keyboard from.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            editing = false;

            this.mainViewSwitcher.setInAnimation(inFromLeft);
            this.mainViewSwitcher.setOutAnimation(outToRight);

            invalidateOptionsMenu();

            mainViewSwitcher.showPrevious();
        }
        return result;
    }

    public void handleDoneEditing(@Observes EventDoneEditing event) {
        // The return value is not needed here; a sync follows only if the editor reports changes.
        doneEditing();
        if (event.hasChanges()) {
            seriesManager.requestSync();
        }
    }

    public void handleDoneSaving(@Observes EventSyncComplete event) {
        // isSuccess picks which of the two messages the toast shows.
        Utils.showToast(SeriesApplication.instance(), event.isSuccess() ? "Sync successful" : "Sync failed");
    }
}
