/*
 * Backs a list view of server entries. It keeps the entries in memory and fills a recycled
 * item_server row with each entry's title, URL and formatted last-seen time. Every change
 * notification goes to the UI thread through the owning activity. Each row caches its three text
 * views in a ViewHolder stored as the view's tag, so getView inflates only when it is given no
 * recycled view.
 */
package com.calvotro.activity;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotro.R;
import com.calvotro.model.ModelItemServer;
import com.calvotro.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

class ServersListAdapter extends BaseAdapter {

    /**
     * Thirty days in milliseconds; formatDate doubles it to a 60-day threshold.
     */
    private static final long MONTH = TimeUnit.DAYS.toMillis(30L);
    /**
     * formatDate shares this calendar across calls and sets it first to the entry time and then to
     * the current time, so the entry's year must be read before the second set.
     */
    private static Calendar CALENDAR = Calendar.getInstance();

    private List<ModelItemServer> models = new ArrayList<>();
    private Activity activity;

    public ServersListAdapter(Activity activity) {
        this.activity = activity;
    }

    public ModelItemServer getModelByIndex(int index) {
        return models.get(index);
    }

    /**
     * runOnUiThread runs the refresh at once when already on the UI thread and posts it otherwise,
     * so both add and remove refresh through here.
     */
    public void updateUI() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void add(List<ModelItemServer> models) {
        this.models.addAll(models);
        updateUI();
    }

    /**
     * Linear scan that returns the first entry with a matching id, or null when none matches.
     */
    public ModelItemServer findById(long id) {
        for (ModelItemServer model : models) {
            if (model.id == id) {
                return model;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return models.isEmpty();
    }

    /**
     * Wraps the single entry so it takes the same append-and-refresh path as the list version.
     */
    public void add(ModelItemServer model) {
        List<ModelItemServer> models = new ArrayList<>();
        models.add(model);
        add(models);
    }

    /**
     * Removes the first entry equal to model under List.remove; the list is refreshed even when
     * nothing was removed.
     */
    public void remove(ModelItemServer model) {
        models.remove(model);
        updateUI();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they shift when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_server, null);
            // the holder attaches itself to the view as its tag
            new ViewHolder(convertView);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        ModelItemServer model = getModelByIndex(position);
        viewHolder.title.setText(model.title);
        viewHolder.url.setText(model.url);
        String dateString = formatDate(model.lastSeen);
        viewHolder.time.setText(dateString + " ");
        return convertView;
    }

    /**
     * Picks a pattern by age. Zero or negative times give an empty string. The same day as now
     * shows HH:mm, and the same year shows dd MMMM HH:mm. An earlier year shows dd.MM.yyyy HH:mm
     * when more than 60 days ago, else MMM yyyy. Example: now is 10 January and the entry is 20
     * December of the previous year, 21 days back, so the result is MMM yyyy.
     */
    private static String formatDate(long time) {
        String format;
        if (time > 0) {
            long date = Utils.toMidnight(time);
            CALENDAR.setTimeInMillis(time);
            int year = CALENDAR.get(Calendar.YEAR);
            long currentTime = System.currentTimeMillis();
            CALENDAR.setTimeInMillis(currentTime);
            int currentYear = CALENDAR.get(Calendar.YEAR);
            // Same day means the Utils.toMidnight results of the entry and of now are equal.
            if (date == Utils.toMidnight(currentTime)) {
                format = String.valueOf(DateFormat.format("HH:mm", time));
            } else if (year == currentYear) {
                format = String.valueOf(DateFormat.format("dd MMMM HH:mm", time));
            } else {
                if (currentTime - time > (2 * MONTH))
                    format = String.valueOf(DateFormat.format("dd.MM.yyyy HH:mm", time));
                else
                    format = String.valueOf(DateFormat.format("MMM yyyy", time));
            }
        } else {
            format = "";
        }
        return format;
    }

    class ViewHolder {

        TextView title;
        TextView url;
        TextView time;

        public ViewHolder(View v) {
            title = v.findViewById(R.id.title);
            url = v.findViewById(R.id.url);
            time = v.findViewById(R.id.time);
            v.setTag(this);
        }
    }
}
