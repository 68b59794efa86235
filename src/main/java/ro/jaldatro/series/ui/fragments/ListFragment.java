/*
 * Lists the series held by the injected SeriesManager and turns a tap on a row into an
 * EventFragmentRequested for EditorFragment, carrying that row's name under
 * MainListActivity.ITEM_NAME. onAttach injects the fields and onCreateView builds the adapter and
 * finds the progress view. The observer methods then reload the adapter on EventItemUpdated, and
 * show or hide the progress view on EventSyncStarted and EventSyncComplete. The adapter and
 * progress view are shared between view setup and those observers, which do nothing until
 * onCreateView has set the adapter.
 */
package ro.jaldatro.series.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.inject.Inject;

import java.util.ArrayList;

import ro.jaldatro.series.R;
import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.application.data.SeriesManager;
import ro.jaldatro.series.application.events.EventFragmentRequested;
import ro.jaldatro.series.application.events.EventItemUpdated;
import ro.jaldatro.series.application.events.EventSyncComplete;
import ro.jaldatro.series.application.events.EventSyncStarted;
import ro.jaldatro.series.ui.activities.MainListActivity;
import ro.jaldatro.series.ui.views.ItemViewSeries;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.event.Observes;

/**
 * Shows the manager's series; a tap on a row opens it in the editor. Events may arrive on worker
 * threads, so view work is posted to the UI thread.
 */
public class ListFragment extends Fragment {

    @Inject
    EventManager eventManager;
    @Inject
    SeriesManager seriesManager;

    private ArrayAdapter<Series> adapter;
    private View syncProgress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injection has to happen here, before onCreateView reads seriesManager, and it goes
        // through the activity's context.
        RoboGuice.injectMembers(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_list_layout, container, false);

        syncProgress = v.findViewById(R.id.sync_progress);
        // The adapter gets its own copy of the manager's list, so the clear and addAll calls in
        // handleItemUpdated change only this copy and never the manager's data.
        adapter = new ArrayAdapter<Series>(getActivity(), R.layout.list_item_series, new ArrayList<Series>(seriesManager.list())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is a row inflated earlier from list_item_series, so it is reused and
                // only rebound with setValues.
                ItemViewSeries row = (ItemViewSeries) convertView;
                if (row == null) {
                    row = (ItemViewSeries) LayoutInflater.from(getContext()).inflate(R.layout.list_item_series, parent, false);
                }
                row.setValues(getItem(position));
                return row;
            }
        };

        ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // The editor gets only the name, read from the adapter's copy at the moment of the
                // tap.
                args.putString(MainListActivity.ITEM_NAME, adapter.getItem(position).getName());
                eventManager.fire(new EventFragmentRequested(EditorFragment.class, args));
            }
        });
        return v;
    }

    private void runOnUiThread(Runnable runnable) {
        // Drops the runnable when the fragment has no activity or onCreateView has not yet set the
        // adapter, so events fired too early or after detach touch no null field.
        if (getActivity() != null && adapter != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public void handleItemUpdated(@Observes EventItemUpdated event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds every row from the manager's current list rather than patching one
                // item, so removals, renames and order all follow the manager.
                adapter.clear();
                adapter.addAll(seriesManager.list());
            }
        });
    }

    public void handleSyncStarted(@Observes EventSyncStarted event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread because the sync events may be fired from another
                // thread.
                syncProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    public void handleSyncComplete(@Observes EventSyncComplete event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncProgress.setVisibility(View.GONE);
            }
        });
    }
}
