/*
 * Edits one series entry: it loads an existing entry by the "item_id" argument or starts a blank
 * one, shows its fields, and then saves or deletes it through the series manager. onAttach builds
 * the working item and a snapshot of it, and onCreateView binds the views and fills them from the
 * item. The picker dialogs write into the fragment's own fields (episode, season, state,
 * nextReleaseTime) and refresh the matching views. On save, onBeforeSave copies the views and
 * those fields into the item, and saveItem then chooses between update, replace or add. Every
 * outcome fires EventDoneEditing and EventItemUpdated so listeners can close the editor and
 * refresh.
 */
package ro.jaldatro.series.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ro.jaldatro.series.R;
import ro.jaldatro.series.Utils;
import ro.jaldatro.series.application.FlurryEvents;
import ro.jaldatro.series.application.SeriesApplication;
import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.application.data.SeriesManager;
import ro.jaldatro.series.application.events.EventDoneEditing;
import ro.jaldatro.series.application.events.EventItemUpdated;
import ro.jaldatro.series.ui.activities.MainListActivity;
import ro.jaldatro.series.ui.activities.SelectImdbLinkActivity;
import ro.jaldatro.series.ui.views.CustomValuePicker;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

public class EditorFragment extends Fragment {

    /**
     * Lets onActivityResult recognise the result of the link-selection activity; it is the only
     * request this fragment starts.
     */
    private static final int REQUEST_CODE_IMDB_LINK = 0;

    // Utility
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    // Current item data
    private int episode = 1;
    /**
     * Working copies of the picker values; the defaults of 1, 1 and UNKNOWN last only until
     * updateUIForItem overwrites them from the item.
     */
    private int season = 1;
    /**
     * Null means no release date, which updateRelease shows as "not available".
     */
    private Long nextReleaseTime;
    private Series.State state = Series.State.UNKNOWN;
    /**
     * Key from the arguments; when null or empty the editor treats the entry as new, otherwise it
     * is the key the stored entry is deleted under.
     */
    private String itemName;
    /**
     * item receives every edit, while originalItem is the snapshot taken in onAttach that
     * checkChanges compares against on save.
     */
    protected Series item;
    protected Series originalItem;

    // Views
    private EditText seriesName;
    private EditText description;
    private TextView imdbLink;
    private TextView nextRelease;
    private ImageView stateBg;
    private TextView stateDescription;
    private TextView currentEpisode;
    private TextView currentSeason;

    /**
     * Both stay null until RoboGuice.injectMembers runs in onAttach, so nothing may use them
     * earlier.
     */
    @Inject EventManager eventManager;
    @Inject SeriesManager seriesManager;

    /**
     * Expects onBeforeSave to have run first so the item holds the UI values; if the manager is
     * not IDLE it shows a toast and returns without firing events, so the editor stays open.
     */
    private void saveItem() {

        if (seriesManager.getState() != SeriesManager.State.IDLE) {
            Utils.showToast(SeriesApplication.instance(), "Sync in progress please wait");
            return;
        }

        boolean seriesUpdated;

        // A non-empty key means an existing entry is being edited.
        if (!TextUtils.isEmpty(itemName)) {
            FlurryAgent.logEvent(FlurryEvents.UPDATE_SERIES);
            // With the name unchanged the entry is updated in place, and the reported change flag
            // is whatever checkChanges returns against the snapshot.
            if ((itemName != null) && itemName.equals(item.getName())) {
                seriesManager.update(item);
                seriesUpdated = originalItem.checkChanges(item);
            } else {
                // After a rename the item is added under the new name and the entry is removed
                // under its old key, whose sync then starts after both changes; this path always
                // reports a change.
                seriesManager.add(item);
                seriesManager.delete(itemName);
                seriesUpdated = true;
            }
        } else {
            // A new entry is simply added and always reports a change.
            FlurryAgent.logEvent(FlurryEvents.ADD_SERIES);
            seriesManager.add(item);
            seriesUpdated = true;
        }

        eventManager.fire(new EventDoneEditing(seriesUpdated));
        eventManager.fire(new EventItemUpdated());
    }

    /**
     * Uses the same IDLE guard as saveItem; for a new entry (empty key) nothing is deleted, but
     * both events still fire, which closes the editor with no change reported.
     */
    private void deleteItem() {

        if (seriesManager.getState() != SeriesManager.State.IDLE) {
            Utils.showToast(SeriesApplication.instance(), "Sync in progress please wait");
            return;
        }

        // inspect item state - for deletion
        if (!TextUtils.isEmpty(itemName)) {
            FlurryAgent.logEvent(FlurryEvents.REMOVE_SERIES);
            seriesManager.delete(itemName);
        }
        eventManager.fire(new EventItemUpdated());
        eventManager.fire(new EventDoneEditing(false));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injection must come first, because seriesManager is read just below.
        RoboGuice.injectMembers(activity, this);

        Bundle args = getArguments();
        // Missing arguments and a missing key both give null, which selects the new-entry path.
        itemName = (args != null) ? args.getString(MainListActivity.ITEM_NAME, null) : null;

        item = new Series();
        if (!TextUtils.isEmpty(itemName)) {
            // Copies the stored entry's data into the fresh Series instead of keeping the object
            // the manager returned.
            item.updateFromItem(seriesManager.get(itemName));
        }
        originalItem = new Series();
        // The snapshot is copied after loading, so it holds the stored values (or blank ones) that
        // saveItem compares against.
        originalItem.updateFromItem(item);

        // invalidate the options menu so it can be rebuilt
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete goes through a confirmation dialog, save copies the UI into the item before
        // saving, and back fires EventDoneEditing(false) without saving anything.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                if (getActivity() != null) {
                    DialogFragment newFragment = new DeleteConfirmationDialogFragment();
                    newFragment.setTargetFragment(this, 0);
                    newFragment.show(getActivity().getFragmentManager(), "confirmDeleteDialog");
                }
                return true;
            case R.id.menu_save:
                onBeforeSave();
                saveItem();
                return true;
            case R.id.menu_back:
                eventManager.fire(new EventDoneEditing(false));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.editor_series, container, false);
        // A null inflation result returns null, so none of the view fields get bound.
        if (v == null) {
            return null;
        }

        // Obtain references
        currentSeason = (TextView) v.findViewById(R.id.current_season);
        currentEpisode = (TextView) v.findViewById(R.id.current_episode);

        seriesName = (EditText) v.findViewById(R.id.series_name);
        description = (EditText) v.findViewById(R.id.series_description);

        imdbLink = (TextView) v.findViewById(R.id.imdb_link);
        nextRelease = (TextView) v.findViewById(R.id.next_release);
        stateBg = (ImageView) v.findViewById(R.id.state_bg);
        Button clearImdb = (Button) v.findViewById(R.id.clear_imdb);
        Button clearRelease = (Button) v.findViewById(R.id.clear_release);
        stateDescription = (TextView) v.findViewById(R.id.state_description);

        // Focusing the text fields selects their whole content, so typing replaces it.
        seriesName.setSelectAllOnFocus(true);
        description.setSelectAllOnFocus(true);

        imdbLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is chosen in a separate activity; its result comes back in
                // onActivityResult under REQUEST_CODE_IMDB_LINK.
                startActivityForResult(new Intent(getActivity(), SelectImdbLinkActivity.class), REQUEST_CODE_IMDB_LINK);
            }
        });
        nextRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.setTargetFragment(EditorFragment.this, 0);
                    newFragment.show(getActivity().getFragmentManager(), "timePicker");
                }
            }
        });

        // One listener serves both the state image and its description, so tapping either opens
        // the same state picker.
        View.OnClickListener stateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    DialogFragment newFragment = new StatePickerDialogFragment();
                    newFragment.setTargetFragment(EditorFragment.this, 0);
                    newFragment.show(getActivity().getFragmentManager(), "statePicker");
                }
            }
        };

        stateBg.setOnClickListener(stateClickListener);
        stateDescription.setOnClickListener(stateClickListener);

        currentEpisode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    DialogFragment newFragment = new EpisodePickerDialogFragment();
                    newFragment.setTargetFragment(EditorFragment.this, 0);
                    newFragment.show(getActivity().getFragmentManager(), "episodePicker");
                }
            }
        });

        currentSeason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    DialogFragment newFragment = new SeasonPickerDialogFragment();
                    newFragment.setTargetFragment(EditorFragment.this, 0);
                    newFragment.show(getActivity().getFragmentManager(), "seasonPicker");
                }
            }
        });

        clearImdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the view; onBeforeSave then stores an empty string as the link.
                imdbLink.setText("");
            }
        });

        clearRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the release date and refreshes the view, which then shows "not
                // available".
                nextReleaseTime = null;
                updateRelease();
            }
        });

        // Update UI
        updateUIForItem();

        return v;
    }

    private void updateEpisodeAndSeasonViews() {
        // Concatenating with "" turns the int into its decimal text.
        currentSeason.setText(season + "");
        currentEpisode.setText(episode + "");
    }

    private void updateStateBg() {
        // Each State supplies its own background resource and description string resource.
        stateBg.setBackgroundResource(state.resource);
        stateDescription.setText(state.descRes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK replaces the link; a cancelled selection leaves the previous text in
        // place.
        if (requestCode == REQUEST_CODE_IMDB_LINK) {
            if (resultCode == Activity.RESULT_OK) {
                imdbLink.setText(data.getStringExtra(SelectImdbLinkActivity.RESULT_LINK_EXTRA));
            }
        }
    }

    // Load data from the item in the UI
    protected void updateUIForItem() {
        // Reloads the views and working fields from the item, so if the view is created again,
        // picker changes that were never saved are replaced by the item's values.
        seriesName.setText(item.getName());
        description.setText(item.getComments());

        episode = item.getCurrentEpisode();
        season = item.getCurrentSeason();
        updateEpisodeAndSeasonViews();

        nextReleaseTime = item.getNextEpisodeAir();
        updateRelease();

        imdbLink.setText(item.getImdbLink());

        state = item.getState();
        updateStateBg();
    }

    private void updateRelease() {
        // A null time shows "not available"; any other time goes through sdf.
        if (nextReleaseTime == null) {
            nextRelease.setText("not available");
        } else {
            nextRelease.setText(sdf.format(nextReleaseTime));
        }
    }

    // Save data from the UI to your series item
    protected void onBeforeSave() {
        // The null checks skip fields whose views were never bound; episode, season, release time
        // and state are always written from the working fields.
        if ((seriesName != null) && (seriesName.getText() != null)) {
            item.setName(seriesName.getText().toString());
        }

        if ((description != null) && (description.getText() != null)) {
            item.setComments(description.getText().toString());
        }

        item.setCurrentEpisode(episode);
        item.setCurrentSeason(season);
        item.setNextEpisodeAir(nextReleaseTime);

        if (imdbLink != null && imdbLink.getText() != null) {
            item.setImdbLink(imdbLink.getText().toString());
        }
        item.setState(state);
    }

    /**
     * Shared dialog for a single number; subclasses supply the title, the starting value and where
     * the chosen value is stored. The dialogs are public static so the framework can recreate them;
     * they write into the editor that is their target fragment.
     */
    public static abstract class NumberPickerDialogFragment extends DialogFragment {
        protected EditorFragment editor() {
            return (EditorFragment) getTargetFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (getActivity() == null) {
                return null;
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LinearLayout ll = new LinearLayout(getActivity());
            ll.setGravity(Gravity.CENTER);
            // 16dp of padding, converted to pixels for the current screen density.
            int padding = (int) Utils.convertDpToPixel(16, getActivity());
            ll.setPadding(padding, padding, padding, padding);

            CustomValuePicker picker = new CustomValuePicker(getActivity());
            picker.setCurrentNumber(getCurrentNumber());
            picker.setListener(new CustomValuePicker.ValueSelectedListener() {
                @Override
                public void numberSelected(int number) {
                    // Values below 1 are raised to 1, so choosing 0 or -3 stores 1; no upper bound
                    // is applied here.
                    if (number < 1) {
                        number = 1;
                    }
                    updateNumber(number);
                    // Both views are refreshed, since either subclass may have changed its number.
                    editor().updateEpisodeAndSeasonViews();
                    dismiss();
                }
            });

            @SuppressWarnings("deprecation")
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.addView(picker, layoutParams);

            builder.setView(ll);
            builder.setTitle(getTitle());
            return builder.create();
        }

        protected abstract void updateNumber(int number);

        protected abstract String getTitle();

        protected abstract int getCurrentNumber();
    }

    /**
     * Reads and writes the fragment's season field through the shared number dialog.
     */
    public static class SeasonPickerDialogFragment extends NumberPickerDialogFragment {
        @Override
        protected void updateNumber(int number) {
            editor().season = number;
        }

        @Override
        protected String getTitle() {
            return "Select season";
        }

        @Override
        protected int getCurrentNumber() {
            return editor().season;
        }
    }

    /**
     * Reads and writes the fragment's episode field through the shared number dialog.
     */
    public static class EpisodePickerDialogFragment extends NumberPickerDialogFragment {
        @Override
        protected void updateNumber(int number) {
            editor().episode = number;
        }

        @Override
        protected String getTitle() {
            return "Select episode";
        }

        @Override
        protected int getCurrentNumber() {
            return editor().episode;
        }
    }

    public static class StatePickerDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (getActivity() == null) {
                return null;
            }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Pick a state")
                    .setItems(Series.State.getItemStringArray(getActivity()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped index maps straight into Series.State.values(), so the
                            // label array must list the states in declaration order.
                            EditorFragment editor = (EditorFragment) getTargetFragment();
                            editor.state = Series.State.values()[which];
                            editor.updateStateBg();
                        }
                    });
            return builder.create();
        }
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            if (getActivity() == null) {
                return null;
            }

            // The picker always opens on today's date, not on the release date already stored.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @SuppressWarnings("deprecation")
		public void onDateSet(DatePicker view, int year, int month, int day) {
            // The Calendar starts at the current moment and only year, month and day are replaced,
            // so the stored millis keep the current time of day; month arrives zero-based from the
            // picker, as Calendar expects.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            EditorFragment editor = (EditorFragment) getTargetFragment();
            editor.nextReleaseTime = cal.getTimeInMillis();
            editor.updateRelease();
        }

    }

    /**
     * On "Yes" it calls deleteItem and then dismisses; the dialog closes even when deleteItem
     * returns early because the manager is busy.
     */
    public static class DeleteConfirmationDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() == null) {
                return null;
            }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Are you sure you want to delete?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((EditorFragment) getTargetFragment()).deleteItem();
                            dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                        }
                    });
            return builder.create();
        }
    }

}
