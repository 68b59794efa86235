/*
 * Lets the user browse IMDb in an embedded WebView and hand back the address of the page they end
 * on. onCreate loads DEFAULT_URL, shows page-load progress in the window's progress bar and toasts
 * load errors. Save returns the current URL under RESULT_LINK_EXTRA with RESULT_OK, and Cancel
 * returns RESULT_CANCELED; both then finish the activity.
 */
package ro.jaldatro.series.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import ro.jaldatro.series.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.select_imdb_link)
public class SelectImdbLinkActivity extends RoboActivity {

    public static final String RESULT_LINK_EXTRA = "result_link";

    private static final String DEFAULT_URL = "http://www.imdb.com";

    @InjectView(R.id.select_link_view)
    private WebView selectLinkWebView;
    @InjectView(R.id.save_link)
    private Button saveButton;
    @InjectView(R.id.cancel)
    private Button cancelButton;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = this;

        // Window features must be requested before the content view is set, and RoboActivity sets
        // it from @ContentView inside super.onCreate, so this call has to come first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        selectLinkWebView.getSettings().setJavaScriptEnabled(true);

        selectLinkWebView.setWebChromeClient(new WebChromeClient() {
            // WebView reports 0 to 100 and the window bar runs 0 to 10000, so 37 becomes 3700 and
            // 100 becomes the full 10000.
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                activity.setProgress(progress * 100);
            }
        });

        selectLinkWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // A failed load only shows a short toast; the user stays on the page and can still
                // navigate or cancel.
                Toast.makeText(activity, "Oh no! " + description,
                        Toast.LENGTH_SHORT).show();
            }
        });

        selectLinkWebView.loadUrl(DEFAULT_URL);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // getUrl gives whatever page the user has navigated to, not necessarily
                // DEFAULT_URL.
                intent.putExtra(SelectImdbLinkActivity.RESULT_LINK_EXTRA, selectLinkWebView.getUrl());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No intent is attached, so the caller gets no link extra on cancel.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
