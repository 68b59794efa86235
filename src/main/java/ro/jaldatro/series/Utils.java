package ro.jaldatro.series;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ro.jaldatro.series.application.data.Series;

public class Utils {

	/**
	 * Returns the first series with the given name, or null.
	 */
	public static Series findSeriesInList(List<Series> list, String name) {
		for (Series series : list) {
			if (series.getName().equals(name)) {
				return series;
			}
		}
		return null;
	}

	/**
	 * Reads a JSON array of serialized series and closes the stream. Empty content is an empty
	 * list (a new Drive file is empty); a null stream or unreadable or invalid content is null.
	 */
	public static List<Series> loadItemsFromInputStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			String content = bytes.toString("UTF-8").trim();

			List<Series> list = new ArrayList<Series>();
			if (content.length() > 0) {
				JSONArray arr = new JSONArray(content);
				for (int i = 0; i < arr.length(); i++) {
					list.add(Series.deSerialize(arr.getJSONObject(i)));
				}
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Callable from any thread: the toast is posted to the main looper.
	 */
	public static void showToast(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}
}
