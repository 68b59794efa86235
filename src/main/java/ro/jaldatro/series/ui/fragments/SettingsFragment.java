/*
 * Lets the user sign in to Google Drive, shows the signed-in user's name and avatar, and lets them
 * pick or create the Drive file that series data is synced with. RoboGuice injects the session,
 * series manager and event manager in onAttach, before onCreateView reads them. Drive and network
 * calls run on worker threads. Their results come back to the UI thread either through
 * runOnUiThread or as events that the @Observes handlers receive. The static nested dialogs use
 * this fragment as their target fragment and reach its injected fields through it, and showLoading
 * brackets each slow operation with a progress dialog.
 */
package ro.jaldatro.series.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import ro.jaldatro.series.R;
import ro.jaldatro.series.Utils;
import ro.jaldatro.series.application.GDriveSession;
import ro.jaldatro.series.application.SeriesApplication;
import ro.jaldatro.series.application.data.SeriesManager;
import ro.jaldatro.series.application.events.EventDoneEditing;
import ro.jaldatro.series.application.events.EventFragmentLoaded;
import ro.jaldatro.series.application.events.EventUserAuthenticated;
import ro.jaldatro.series.application.events.EventUserAvatarLoaded;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class SettingsFragment extends Fragment {

    /**
     * Filled by RoboGuice.injectMembers in onAttach; the nested dialogs also use seriesManager and
     * gDriveSession through their target fragment.
     */
    @Inject
    SeriesManager seriesManager;
    @Inject
    EventManager eventManager;
    @Inject
    GDriveSession gDriveSession;

    /**
     * Set in onCreateView; setUiLoginState, updateFileName and the event handlers write to these
     * views, so they need the view to have been created.
     */
    private View rootView;
    private View loggedOutContainer;
    private View selectFileContainer;
    private View userContainer;
    private ImageView userAvatar;
    private TextView userName;

    /**
     * Kept so that showLoading(false) can dismiss the dialog opened by an earlier
     * showLoading(true).
     */
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_layout, container, false);

        // inflate is not expected to return null here, but if it does the fragment shows no view
        // and no listeners are wired.
        if (rootView == null) return null;

        final Button buttonSelectFile = (Button) rootView.findViewById(R.id.select_file);
        Button buttonCreateFile = (Button) rootView.findViewById(R.id.create_file);
        Button buttonLogin = (Button) rootView.findViewById(R.id.btn_log_in);

        loggedOutContainer = rootView.findViewById(R.id.logged_out_container);
        userContainer = rootView.findViewById(R.id.user_container);
        selectFileContainer = rootView.findViewById(R.id.select_file_container);

        buttonSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog goes up on the UI thread before the worker starts, and the
                // worker takes it down on both the success and the failure path.
                showLoading(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Listing blocks on the network, which is why it runs on this thread
                            // and not in the click handler.
                            List<File> fileList = gDriveSession.getRootFilesAndShared();
                            showLoading(false);
                            showFileChooseDialog(fileList);
                        } catch (IOException io) {
                            io.printStackTrace();
                            showLoading(false);
                            // A listing failure leaves the current selection untouched and only
                            // shows a toast.
                            Utils.showToast(SeriesApplication.instance(), "Could not list the files");
                        }
                    }
                }).start();
            }
        });

        buttonCreateFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    DialogFragment fileInputDialogFragment = new FileCreateDialog();
                    // With this fragment as target, the dialog can still find it after the
                    // framework recreates the dialog.
                    fileInputDialogFragment.setTargetFragment(SettingsFragment.this, 0);
                    fileInputDialogFragment.show(getActivity().getFragmentManager(), "createFile");
                }
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login completion is not handled here; handleUserAuthenticated redraws the screen
                // when EventUserAuthenticated is fired.
                gDriveSession.initDriveSession(getActivity());
            }
        });

        updateFileName();

        // These lookups must come before setUiLoginState, which writes the user name.
        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);
        userName = (TextView) rootView.findViewById(R.id.user_name);

        // A null About means no signed-in user, so the logged-out container is shown.
        setUiLoginState(gDriveSession.getAboutUser());
        return rootView;
    }


    /**
     * Swaps the visible containers by login state. The avatar is fetched on a worker thread and
     * delivered as EventUserAvatarLoaded, so onAvatarLoaded sets it later on the UI thread, while
     * the name is set at once.
     */
    public void setUiLoginState(final About aboutUser) {
        if (aboutUser != null) {
            loggedOutContainer.setVisibility(View.GONE);
            userContainer.setVisibility(View.VISIBLE);
            selectFileContainer.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                            @Override
                            public void run() {
                                URL url;
                                // An account without a picture shows no avatar.
                                if (aboutUser.getUser().getPicture() == null) {
                                    return;
                                }
                                try {
                                    url = new URL(aboutUser.getUser().getPicture().getUrl());
                                    URLConnection conn = url.openConnection();
                                    InputStream in = conn.getInputStream();
                                    Bitmap avatar;
                                    try {
                                        avatar = BitmapFactory.decodeStream(in);
                                    } finally {
                                        // Closing in finally releases the connection's stream even
                                        // if decoding throws.
                                        in.close();
                                    }
                                    eventManager.fire(new EventUserAvatarLoaded(avatar));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();
            userName.setText(aboutUser.getName());
        } else {
            loggedOutContainer.setVisibility(View.VISIBLE);
            userContainer.setVisibility(View.GONE);
            selectFileContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call from worker threads because the text change is posted to the UI thread; if the
     * fragment is detached, nothing happens.
     */
    public void updateFileName() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView fileName = (TextView) rootView.findViewById(R.id.file_name);

                    // The label follows the saved file id: with no id it is cleared, otherwise it
                    // shows the saved name.
                    if (gDriveSession.getSavedFileId() == null) {
                        fileName.setText(null);
                    } else {
                        fileName.setText(gDriveSession.getSavedFileName());
                    }
                }

            });
        }
    }

    /**
     * Called from the listing worker thread, so the dialog is built and shown on the UI thread.
     */
    private void showFileChooseDialog(final List<File> files) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogFragment fileChooseDialogFragment = FileChooseDialog.newInstance(files);
                    fileChooseDialogFragment.setTargetFragment(SettingsFragment.this, 0);
                    fileChooseDialogFragment.show(getActivity().getFragmentManager(), "filePicker");
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for items the current menu lacks, hence the checks; this screen
        // hides delete and save.
        MenuItem itemDelete = menu.findItem(R.id.menu_delete);
        MenuItem itemSave = menu.findItem(R.id.menu_save);

        if (itemDelete != null) {
            itemDelete.setVisible(false);
        }

        if (itemSave != null) {
            itemSave.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_back:
                // Back ends this screen by firing EventDoneEditing(false). The method returns true
                // for it and returns super's result for any other item.
                eventManager.fire(new EventDoneEditing(false));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Public static, as are the dialogs below, so the framework can recreate them; they act on the
     * settings fragment that is their target.
     */
    public static class FileChooseDialog extends DialogFragment {

        /**
         * The arguments keep each file's id and title, all the selection needs, so they outlive a
         * recreation.
         */
        private static FileChooseDialog newInstance(List<File> files) {
            // The arrays are filled in the list's order, so the index passed as 'which' maps
            // straight back to the file.
            String[] ids = new String[files.size()];
            String[] titles = new String[files.size()];
            for (File file : files) {
                // Each file's position in the list is its index in both arrays.
                int index = files.indexOf(file);
                ids[index] = file.getId();
                titles[index] = file.getTitle();
            }
            Bundle args = new Bundle();
            args.putStringArray("ids", ids);
            args.putStringArray("titles", titles);
            FileChooseDialog dialog = new FileChooseDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() == null) {
                // Returning null while detached avoids building the dialog without a context.
                return null;
            }

            final String[] ids = getArguments().getStringArray("ids");
            final String[] titles = getArguments().getStringArray("titles");
            // The click handler below works through this fragment's injected session and series
            // manager.
            final SettingsFragment settings = (SettingsFragment) getTargetFragment();


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Choose File")
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            settings.gDriveSession.setSelectedFile(new File().setId(ids[which]).setTitle(titles[which]));
                            // updateFileName reads the name back from the session, so it has to
                            // run after setSelectedFile. A sync is then requested so that the
                            // series data comes from the newly chosen file.
                            settings.updateFileName();
                            settings.seriesManager.requestSync();
                        }
                    });
            return builder.create();
        }
    }

    public static class FileCreateDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() == null) {
                return null;
            }
            final SettingsFragment settings = (SettingsFragment) getTargetFragment();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // A bare EditText is the whole dialog body; its text becomes the new file's name.
            final EditText fileNameInput = new EditText(getActivity());
            fileNameInput.setHint("enter a file name");

            builder.setTitle("Create File")
                    .setView(fileNameInput)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            settings.showLoading(true);

                            // File creation runs off the UI thread; the label is refreshed only
                            // after the create call returns.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fileNameInput.getText() != null) {
                                        settings.gDriveSession.createFileOnDrive(fileNameInput.getText().toString());
                                        settings.updateFileName();
                                    }
                                    // The progress dialog is dismissed whether or not a name was
                                    // read.
                                    settings.showLoading(false);
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dismiss();
                        }
                    });

            return builder.create();
        }
    }


    /**
     * An indeterminate ring with no text, shown and dismissed by showLoading under the tag
     * "progress".
     */
    public static class LoadingDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (getActivity() == null) return null;

            ProgressDialog ringProgressDialog = new ProgressDialog(getActivity());

            ringProgressDialog.setIndeterminate(true);

            return ringProgressDialog;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injection happens here, before onCreateView, so the click handlers and setUiLoginState
        // find their fields set.
        RoboGuice.injectMembers(getActivity(), this);
        eventManager.fire(new EventFragmentLoaded());
        // Invalidating the menu makes onPrepareOptionsMenu run again, which hides delete and save
        // for this screen.
        activity.invalidateOptionsMenu();
    }

    /**
     * Runs on the UI thread, so workers can call it. true shows a new LoadingDialog and keeps it
     * in loadingDialog; false dismisses the one that was kept.
     */
    public void showLoading(final boolean loading) {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!loading && loadingDialog != null) {
                        loadingDialog.dismiss();
                    } else {
                        loadingDialog = new LoadingDialog();
                        loadingDialog.show(getActivity().getFragmentManager(), "progress");
                    }
                }
            });
        }
    }


    /**
     * RoboGuice calls this when EventUserAuthenticated is fired; it redraws the login state from
     * the session's current user on the UI thread.
     */
    public void handleUserAuthenticated(@Observes EventUserAuthenticated eventUserAuthenticated) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUiLoginState(gDriveSession.getAboutUser());
                }
            });
        }
    }

    public void onAvatarLoaded(@Observes final EventUserAvatarLoaded avatarLoaded) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bitmap is whatever the avatar download in setUiLoginState decoded.
                    userAvatar.setImageBitmap(avatarLoaded.getBitmap());
                }
            });
        }
    }
}
