/*
 * Displays one series as a list row, with its name, current season and episode, a background
 * chosen by its state and, when it has a link, an icon that opens that link. The child views are
 * looked up in onFinishInflate, so setValues works only on a row inflated from a layout that holds
 * those ids.
 */
package ro.jaldatro.series.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.jaldatro.series.R;
import ro.jaldatro.series.application.data.Series;

public class ItemViewSeries extends LinearLayout implements View.OnClickListener {

    private TextView seriesTitle;
    private TextView currentSeason;
    private TextView currentEpisode;
    private ImageView imdbLink;
    private ImageView stateBg;

    public ItemViewSeries(Context context) {
        super(context);
    }

    public ItemViewSeries(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemViewSeries(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seriesTitle = (TextView) findViewById(R.id.series_title);
        imdbLink = (ImageView) findViewById(R.id.imdb_link);
        currentSeason = (TextView) findViewById(R.id.current_season);
        currentEpisode = (TextView) findViewById(R.id.current_episode);
        stateBg = (ImageView) findViewById(R.id.state_bg);

        // The click reads the link from the icon's tag, so a row reused for another series opens
        // that series' link.
        imdbLink.setOnClickListener(this);
    }

    public void setValues(Series item) {
        seriesTitle.setText(item.getName());
        // Appending "" turns the numbers into text; passing a bare int to setText would look it up
        // as a string resource id.
        currentSeason.setText(item.getCurrentSeason() + "");
        currentEpisode.setText(item.getCurrentEpisode() + "");

        // A null or empty link hides the icon, so it cannot be clicked.
        if(item.getImdbLink() != null && !item.getImdbLink().equals("")) {
            imdbLink.setVisibility(View.VISIBLE);
            imdbLink.setTag(item.getImdbLink());
        } else {
            imdbLink.setVisibility(View.GONE);
        }

        stateBg.setBackgroundResource(item.getState().resource);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imdb_link:
                // Opens the link in whatever app handles ACTION_VIEW for that URI.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) imdbLink.getTag()));
                if (getContext() != null) {
                    getContext().startActivity(myIntent);
                }
                break;
        }
    }

}
