/*
 * Manages a Google Drive session used to sync the series list. initDriveSession restores or picks
 * an account, builds the Drive client and fetches the user's About info on a background thread.
 * The hosting Activity must pass its results to handleOnActivityResult to finish account picking
 * or authorization. The account name and the selected file's id and title are kept in a private
 * preferences file, so a later run reuses them. syncItems downloads the selected file, merges it
 * with the local list and the deleted items, uploads the result and fires start and completion
 * events. Drive calls need service, which is set only once an account has been selected.
 */
package ro.jaldatro.series.application;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.jaldatro.series.Utils;
import ro.jaldatro.series.application.data.Series;
import ro.jaldatro.series.application.events.EventSyncComplete;
import ro.jaldatro.series.application.events.EventSyncStarted;
import ro.jaldatro.series.application.events.EventUserAuthFailed;
import ro.jaldatro.series.application.events.EventUserAuthenticated;

import roboguice.event.EventManager;

@Singleton
public class GDriveSession {
	/**
	 * Request codes passed to startActivityForResult; handleOnActivityResult switches on them and
	 * ignores any other code.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;

	private static final String SESSION_PREFS_NAME = "drive_session_prefs";

	@Inject EventManager eventManager;

	private GoogleAccountCredential credential;
	private About about;
	private Drive service;

	private String savedFileId;
	private String savedFileName;

	/**
	 * Must run before any Drive call, since it builds the credential. With a saved account name it
	 * selects that account directly; otherwise it opens the account picker, and the session
	 * completes only when the result comes back through handleOnActivityResult. The saved file id
	 * and name are read on both paths.
	 */
	public void initDriveSession(Activity activity) {
		List<String> scopes = new ArrayList<String>();
		scopes.add(DriveScopes.DRIVE);
		credential = GoogleAccountCredential.usingOAuth2(activity, scopes);

		SharedPreferences settings = SeriesApplication.instance().getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE);
		String accountName = settings.getString("accountName", null);
		if (accountName != null) {
			selectAccount(accountName, activity);
		} else {
			activity.startActivityForResult(
				credential.newChooseAccountIntent(),
				REQUEST_ACCOUNT_PICKER);
		}

		savedFileId = settings.getString("selectedFileId", null);
		savedFileName = settings.getString("selectedFileName", null);
	}

	/**
	 * A cancelled or empty account pick does nothing. A refused authorization reopens the account
	 * picker, and a granted one retries fetching the user info.
	 */
	public void handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data.getStringExtra(
					AccountManager.KEY_ACCOUNT_NAME);
				selectAccount(accountName, activity);
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				getUserInfo(activity);
			} else {
				activity.startActivityForResult(
					credential.newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
	}

	public About getAboutUser() {
		return about;
	}

	/**
	 * Lists items shared with the user or in the Drive root, following page tokens until there is
	 * none or an empty one. An IOException on any page is printed and ends the loop, so the caller
	 * gets the pages read so far rather than an exception.
	 */
	public List<File> getRootFilesAndShared() throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = service.files().list();
		request.setQ("sharedWithMe or 'root' in parents");

		do {
			try {
				FileList files = request.execute();
				result.addAll(files.getItems());
				request.setPageToken(files.getNextPageToken());
			} catch (IOException e) {
				System.out.println("An error occurred: " + e);
				request.setPageToken(null);
			}
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		return result;
	}

	/**
	 * Updates the in-memory id and title and persists them, so initDriveSession restores the same
	 * file on the next run; commit writes synchronously.
	 */
	public void setSelectedFile(File selectedFile) {
		savedFileId = selectedFile.getId();
		savedFileName = selectedFile.getTitle();

		SharedPreferences settings = SeriesApplication.instance().getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("selectedFileName", savedFileName);
		editor.putString("selectedFileId", savedFileId);
		editor.commit();
	}

	public String getSavedFileName() {
		return savedFileName;
	}

	public String getSavedFileId() {
		return savedFileId;
	}

	/**
	 * Returns null when the download yields null or the upload fails. EventSyncStarted is fired
	 * first and, on a normal return, one EventSyncComplete carrying whether the sync succeeded.
	 */
	public List<Series> syncItems(List<Series> seriesList, List<Series> deletedItems) {
		eventManager.fire(new EventSyncStarted());

		List<Series> listFromServer = downloadFromDrive();
		List<Series> syncedList;
		if (listFromServer == null) {
			syncedList = null;
			eventManager.fire(new EventSyncComplete(false));
		} else {
			syncedList = syncSeriesWithSeriesFromServer(seriesList, listFromServer, deletedItems);
			if(uploadListToDrive(syncedList)) {
				eventManager.fire(new EventSyncComplete(true));
			} else {
				syncedList = null;
				eventManager.fire(new EventSyncComplete(false));
			}
		}

		return syncedList;
	}

	/**
	 * Creates an empty plain-text file titled fileName and makes it the selected file. On
	 * IOException the stack trace is printed and the previous selection stays.
	 */
	public void createFileOnDrive(String fileName) {
		try {
			File f = new File();
			f.setTitle(fileName);
			f.setMimeType("text/plain");
			File createdFile = service.files().insert(f).execute();
			setSelectedFile(createdFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from every remote item and adds each local item whose name is not found remotely.
	 * Where names match, the local data is copied into the remote object only if its updated value
	 * is strictly greater. Then it drops any item named in deletedItems. Example: local A(updated
	 * 5), remote A(updated 3) and B, deleted B gives [A holding the local data]. Remote objects
	 * are modified in place.
	 */
	private List<Series> syncSeriesWithSeriesFromServer(List<Series> localList, List<Series> remoteList, List<Series> deletedItems) {
		List<Series> newList = new ArrayList<Series>();
		newList.addAll(remoteList);
		for (Iterator<Series> iterator = localList.iterator(); iterator.hasNext();) {
			Series series = iterator.next();

			Series remoteSeries = Utils.findSeriesInList(remoteList, series.getName());
			if (remoteSeries == null) {
				newList.add(series);
			} else {
				if (remoteSeries.getUpdated() < series.getUpdated()) {
					remoteSeries.updateFromItem(series);
				}
			}
		}
		for (Iterator<Series> iterator = deletedItems.iterator(); iterator.hasNext();) {
			Series deletedItem = iterator.next();

			Series item = Utils.findSeriesInList(newList, deletedItem.getName());
			if (item != null) {
				newList.remove(item);
			}
		}

		return newList;
	}

	/**
	 * Returns null when no file is selected, the metadata fetch fails or the content request
	 * fails. The URL is the file's download URL when that is non-empty, else its plain-text export
	 * link, and the response stream is parsed by Utils.loadItemsFromInputStream.
	 */
	private List<Series> downloadFromDrive() {
		InputStream is = null;
		List<Series> list;
		if (savedFileId == null) {
			list = null;
		} else {
			File file = null;
			try {
				file = service.files().get(savedFileId).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(file == null) {
				list = null;
			} else {
				String url = null;
				if (file.getDownloadUrl() != null
						&& file.getDownloadUrl().length() > 0) {
					url = file.getDownloadUrl();
				} else if (file.getExportLinks() != null) {
					url = file.getExportLinks().get("text/plain");
				}

				if (url != null) {
					HttpResponse resp;
					try {
						resp = service.getRequestFactory().buildGetRequest(new GenericUrl(url)).execute();
						is = resp.getContent();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
				list = Utils.loadItemsFromInputStream(is);
			}
		}
		return list;
	}

	/**
	 * Serializes every series into one JSON array and writes it to a SeriesCache file in the app
	 * files directory. It then uploads the same bytes as the selected file's content with MIME
	 * type application/json. Any IOException, including one from the cache write, makes it return
	 * false before the upload.
	 */
	private boolean uploadListToDrive(List<Series> seriesList) {
		File file;
		boolean success;
		List<JSONObject> seriesJson = new ArrayList<JSONObject>();
		for (Series series : seriesList) {
			seriesJson.add(Series.serialize(series));
		}
		JSONArray arr = new JSONArray(seriesJson);
		try {
			file = service.files().get(savedFileId).execute();
			file.setTitle(file.getTitle());
			file.setMimeType("application/json");

			java.io.File cacheFile = new java.io.File(SeriesApplication.instance().getFilesDir(), "SeriesCache");
			if( !cacheFile.exists() && !cacheFile.createNewFile()) {
				Log.e("SERIES", "could not create cache file");
			}
			// The stream is opened without append, so each sync overwrites the cache file.
			FileOutputStream fos = new FileOutputStream(cacheFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				bos.write(arr.toString().getBytes());
				bos.flush();
			} finally {
				bos.close();
			}

			ByteArrayContent mediaContent = new ByteArrayContent("application/json", arr.toString().getBytes());
			File updatedFile = service.files().update(savedFileId, file, mediaContent).execute();

			success = updatedFile != null;
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
			success = false;
		}

		return success;
	}

	/**
	 * A null name is ignored; otherwise the Drive client is rebuilt for the account and the user
	 * info fetch starts.
	 */
	private void selectAccount(String accountName, Activity activity) {
		if (accountName != null) {
			credential.setSelectedAccountName(accountName);
			service = getDriveService(credential);
			getUserInfo(activity);
		}
	}

	/**
	 * The About call runs on a new thread. Success saves the account name and fires
	 * EventUserAuthenticated. A recoverable auth error starts the authorization activity, whose
	 * result returns through handleOnActivityResult, and any other IOException fires
	 * EventUserAuthFailed. Events are therefore fired off the calling thread.
	 */
	private void getUserInfo(final Activity activity) {
		new Thread(new Runnable() {
			// Does not need to be executed on the UI thread.
			@Override
			public void run() {
				try {
					about = service.about().get().execute();
					saveUserSession();
					eventManager.fire(new EventUserAuthenticated(about));
				} catch (UserRecoverableAuthIOException e) {
					handleAuthException(activity, e.getIntent());
				} catch (IOException e) {
					e.printStackTrace();
					eventManager.fire(new EventUserAuthFailed(e));
				}
			}
		}).start();
	}

	private void handleAuthException(Activity activity, Intent intent) {
		activity.startActivityForResult(intent, REQUEST_AUTHORIZATION);
	}

	/**
	 * Runs only after a successful About call, so the next initDriveSession skips the picker.
	 */
	private void saveUserSession() {
		SharedPreferences settings = SeriesApplication.instance().getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("accountName", credential.getSelectedAccountName());
		editor.commit();
	}

	/**
	 * The system property drive.root.url, when set, points the service at another Drive server.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		Drive.Builder builder = new Drive.Builder(
			AndroidHttp.newCompatibleTransport(),
			new GsonFactory(), credential);
		if (System.getProperty("drive.root.url") != null) {
			builder.setRootUrl(System.getProperty("drive.root.url"));
		}
		return builder.build();
	}
}
