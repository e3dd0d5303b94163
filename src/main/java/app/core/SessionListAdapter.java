/*
 * List adapter with one row per entry in the model's playbackHelper. Each row wraps the helper's
 * session and that entry in a TrackLabelFormatter. The row's name, size, length, date, label and
 * description texts then come from the host's LocaleFormatter. Recycled row views are reused and
 * rebound.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class SessionListAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final ImportTask model;
    
    @Override
    public final int getCount() {
        // Read from the model on every call, so the count matches the entries list at the moment
        // the list asks.
        return this.model.playbackHelper.entries.size();
    }
    
    @Override
    public final Object getItem(int position) {
        TrackPlayer playbackHelper = this.model.playbackHelper;
        // A new formatter is built per call; nothing is cached.
        return new TrackLabelFormatter(playbackHelper.session, playbackHelper.entries.get(position));
    }
    
    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when the entries list changes.
        return position;
    }
    
    @Override
    public final View getView(int position, View touchableOnly, ViewGroup parent) {
        View inflated = touchableOnly;
        // A recycled view is reused; only a missing one is inflated, without attaching it to the
        // parent.
        if (touchableOnly == null) {
            inflated = this.inflater.inflate(com.valrinia.pro.R.layout.view_sessionlist_item, parent, false);
        }
        final TrackPlayer playbackHelper = this.model.playbackHelper;
        final TrackLabelFormatter trackLabelFormatter = new TrackLabelFormatter(playbackHelper.session, playbackHelper.entries.get(position));
        final TextView textView = (TextView)inflated.findViewById(com.valrinia.pro.R.id.name_text);
        final TextView textView2 = (TextView)inflated.findViewById(com.valrinia.pro.R.id.distance_text);
        final TextView textView3 = (TextView)inflated.findViewById(com.valrinia.pro.R.id.date_text);
        final TextView textView4 = (TextView)inflated.findViewById(com.valrinia.pro.R.id.info_text);
        final TextView textView5 = (TextView)inflated.findViewById(com.valrinia.pro.R.id.description_text);
        final TextView textView6 = (TextView)inflated.findViewById(com.valrinia.pro.R.id.size_text);
        textView.setText(trackLabelFormatter.host.getLocaleFormatter().formatName(trackLabelFormatter.info.details));
        final long storageUsage = trackLabelFormatter.info.details.storageUsage;
        long n2;
        // A storage usage of Long.MAX_VALUE is shown as size 0.
        if (storageUsage == Long.MAX_VALUE) {
            n2 = 0L;
        }
        else {
            n2 = storageUsage;
        }
        textView6.setText(trackLabelFormatter.host.getLocaleFormatter().formatSize(n2));
        // Both decoded values fall back to 0 when NaN. The text becomes lengthTime via
        // formatLength, followed by lengthDistance via formatNumber in parentheses.
        final double decodeLong = MathUtils.decodeLong(trackLabelFormatter.info.details.lengthDistance);
        final double decodeLong2 = MathUtils.decodeLong(trackLabelFormatter.info.details.lengthTime);
        final StringBuilder sb = new StringBuilder();
        double n3;
        if (Double.isNaN(decodeLong2)) {
            n3 = 0.0;
        }
        else {
            n3 = decodeLong2;
        }
        sb.append(trackLabelFormatter.host.getLocaleFormatter().formatLength(n3));
        sb.append(" (");
        double n4;
        if (Double.isNaN(decodeLong)) {
            n4 = 0.0;
        }
        else {
            n4 = decodeLong;
        }
        final StringBuilder append = sb.append(trackLabelFormatter.host.getLocaleFormatter().formatNumber(n4, 2, 0, true));
        append.append(")");
        textView2.setText(append.toString());
        final LocaleFormatter formatter = trackLabelFormatter.host.getLocaleFormatter();
        final Session3 sessionDetails = trackLabelFormatter.info.details;
        // Falls back to timeCreated when firstTimestamp is null.
        textView3.setText(formatter.formatDate(sessionDetails.firstTimestamp != null ? sessionDetails.firstTimestamp : sessionDetails.timeCreated));
        final String formatLabel = trackLabelFormatter.formatLabel();
        if (formatLabel != null) {
            textView4.setText(formatLabel);
            // 0 is View.VISIBLE and 8 is View.GONE, so the label row disappears when formatLabel
            // returns null.
            textView4.setVisibility(0);
        }
        else {
            textView4.setVisibility(8);
        }
        String description;
        // An empty description is treated like a missing one, which hides its view.
        if (trackLabelFormatter.info.details.description != null && !trackLabelFormatter.info.details.description.equals("")) {
            description = trackLabelFormatter.info.details.description;
        }
        else {
            description = null;
        }
        if (description != null) {
            textView5.setVisibility(0);
            textView5.setText(description);
        }
        else {
            textView5.setVisibility(8);
        }
        return inflated;
    }
    
    public SessionListAdapter(Context context, ImportTask model) {
        // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        this.model = model;
    }
}
