/*
 * Shows the sessions held by the presenter's playbackHelper in a list, with a progress view while
 * playbackHelper.activeLoad is non-null and an empty view when the loaded list has no entries. The
 * presenter is created with this activity as its callback, so notifyChanged redraws the list and
 * rebuilds the menu whenever a load starts or ends. The Refresh menu item starts a reload and
 * stays disabled while a load is running. Tapping a row passes that entry's directory to the
 * navigator, and the export item opens a details bundle built from the presenter's session.
 */
package com.valrinia.app.ui.sessionlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;
import com.valrinia.app.ui.MainActivity;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSingleton;
import app.core.BaseActivity;
import app.core.ExportFactory;
import app.core.ImportTask;
import app.core.LocaleFormatter;
import app.core.Session3;
import app.core.SessionManager;
import app.core.SessionPresenter;
import app.core.Tracker;
import app.core.UnitTable;
import app.core.ViewTag;

/**
 * Lists the recorded sessions, newest first. Its presenter ImportTask keeps the list in its
 * TrackPlayer, which loads it on the worker, so the screen only shows what the list holds.
 */
public class SessionListActivity extends BaseActivity<ImportTask> implements AdapterView.OnItemClickListener, ImportTask.Callback
{
    private ListView sessionListView;
    private SessionAdapter adapter;
    private View progressView;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_sessionlist);

        sessionListView = (ListView) findViewById(R.id.session_list);
        mEmptyView = findViewById(R.id.session_list_empty);
        progressView = findViewById(R.id.session_list_progress);
        sessionListView.setOnItemClickListener(this);

        adapter = new SessionAdapter(this);
        sessionListView.setAdapter(adapter);

    }

    @Override
    protected ImportTask createPresenter(ViewTag navigator) {
        // Passing this activity as the callback is what routes notifyChanged calls back here.
        return new ImportTask(AppSingleton.getInstance(), navigator, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds a screen name from lookupBytes and reports it through the network client. The
        // name's length, its first value and the starting table index are all derived from
        // lookupBytes[3]. Each next byte is the previous value plus the next table entry minus 1.
        Tracker screenTracker = AppSingleton.getInstance().getNetworkClient();
        byte first = lookupBytes[3];
        int pos = 0;
        int length = 12 - first * 2;
        byte[] data = lookupBytes;
        int value = first * 4 + 83;
        int index = 3 - first * 4;
        byte[] bytes = new byte[length];
        if (data == null) {
            value = index + value - 1;
        }

        // Decode the obfuscated name byte by byte
        while (true) {
            int current = pos;
            index++;
            pos++;
            bytes[current] = (byte) value;
            if (pos == length) {
                screenTracker.sendScreen(new String(bytes, 0).intern());
                return;
            }
            value = value + data[index] - 1;
        }
    }

    private static final byte[] lookupBytes = {96, 60, 81, 0, 19, 15, 1, -9, 7, 0, -77, 77, -2, 11, 2};

    private static int seed = 101;

    private void updateViews() {
        // The presenter may not exist yet when onStart runs, so the views keep their layout state
        // until a later update.
        if (presenter == null) {
            return;
        }
        // There are three states: a running load shows only progress, an empty finished list shows
        // only the empty view, and otherwise only the list shows.
        if (presenter.playbackHelper.activeLoad != null) {
            sessionListView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            List<SessionManager.CacheEntry> sessions = presenter.playbackHelper.entries;
            if (sessions.size() == 0) {
                sessionListView.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            } else {
                // The adapter receives the list only in the non-empty case, so after a reload that
                // yields nothing it still holds the old entries, but the list view is hidden.
                adapter.sessions = sessions;
                adapter.notifyDataSetChanged();
                sessionListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void start(MainActivity activity) {
        Intent intent = new Intent(activity, SessionListActivity.class);
        // The empty extras bundle is attached so the started activity has a non-null extras
        // bundle.
        intent.putExtras(new Bundle());
        activity.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.session_list, menu);

        // Refresh is only available while no load is running.
        menu.findItem(R.id.menu_refresh).setEnabled(presenter == null || presenter.playbackHelper.activeLoad == null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.menu_export_queue:
                // The null second argument means the bundle is built from the presenter's session
                // alone.
                presenter.navigator.openDetails(ExportFactory.buildItemBundle(presenter.session, null));
                return true;
            case R.id.menu_refresh:
                reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        // Only one load runs at a time; the list keeps showing what it holds meanwhile.
        if (presenter == null) {
            return;
        }
        // Starting the load makes activeLoad non-null, so the following updateViews shows progress
        // and the rebuilt menu disables Refresh until notifyChanged reports the end of the load.
        presenter.playbackHelper.reload();

        updateViews();
        invalidateOptionsMenu();
    }

    @Override
    public void notifyChanged() {
        // The list of the presenter changed: a load started or ended.
        updateViews();
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is set by getView and is null for a null entry, so the check skips such rows.
        if (view.getTag() instanceof SessionManager.CacheEntry) {
            SessionManager.CacheEntry channelSessionWrapper = (SessionManager.CacheEntry) view.getTag();
            presenter.navigator.hideDialog(SessionPresenter.createArgs(presenter.session, channelSessionWrapper.info.directory));
        }
    }

    /**
     * Supplies the session rows. It reads from sessions, which updateViews assigns, rather than
     * from ArrayAdapter's own storage, which stays empty.
     */
    final class SessionAdapter extends ArrayAdapter<SessionManager.CacheEntry> {
        private final LayoutInflater mInflater;
        List<SessionManager.CacheEntry> sessions;

        public SessionAdapter(SessionListActivity activity) {
            super(activity, R.layout.view_sessionlist_item);

            // As an inner class it gets the inflater from the enclosing activity.
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            // Reports zero rows until updateViews has assigned a list.
            return sessions == null ? 0 : sessions.size();
        }

        @Override
        public final View getView(int pos, View v, ViewGroup parent) {
            // Recycled row views are reused and only inflated when none is passed in.
            if (v == null)
                v = mInflater.inflate(R.layout.view_sessionlist_item, parent, false);

            final SessionManager.CacheEntry session = sessions.get(pos);
            if (session != null) {
                final TextView nameText = (TextView) v.findViewById(R.id.name_text);
                final TextView distanceText = (TextView) v.findViewById(R.id.distance_text);
                final TextView dateText = (TextView) v.findViewById(R.id.date_text);
                final TextView infoText = (TextView) v.findViewById(R.id.info_text);
                final TextView descriptionText = (TextView) v.findViewById(R.id.description_text);
                final TextView sizeText = (TextView) v.findViewById(R.id.size_text);

                nameText.setText(AppSingleton.getInstance().getLocaleFormatter().getLocationText(session.info));
                long fileSize = session.info.storageUsage;
                // Long.MAX_VALUE marks an unknown value and is shown as zero. The same rule holds
                // for distance and duration, which are passed through UnitTable.decodeLong before
                // formatting.
                sizeText.setText(AppSingleton.getInstance().getLocaleFormatter().formatSize(fileSize == Long.MAX_VALUE ? 0 : fileSize));

                long duration = session.info.lengthTime;
                long distance = session.info.lengthDistance;

                distanceText.setText(AppSingleton.getInstance().getLocaleFormatter().formatValue(distance == Long.MAX_VALUE ? 0 : UnitTable.decodeLong(distance), 2, true) + " (" + AppSingleton.getInstance().getLocaleFormatter().formatDurationShort(duration == Long.MAX_VALUE ? 0 : UnitTable.decodeLong(duration)) + ")");

                LocaleFormatter formatter = AppSingleton.getInstance().getLocaleFormatter();
                Session3 info = session.info;
                // The first recorded timestamp is preferred and the creation time is used when it
                // is null.
                dateText.setText(formatter.formatDate(info.firstTimestamp != null ? info.firstTimestamp : info.timeCreated));

                String lapName = session.info.getTrackName();
                // The info line exists only for sessions with a track name. Its format gets the
                // name, the best lap time and the lap count, or the name alone when bestLaptime is
                // the Long.MAX_VALUE marker.
                if (lapName != null) {
                    int lapNumber = session.info.lapCount;
                    String lapTime = null;
                    if (session.info.bestLaptime != Long.MAX_VALUE) {
                        lapTime = AppSingleton.getInstance().getLocaleFormatter().formatTime(UnitTable.decodeLong(session.info.bestLaptime), 2, false, true, true);
                    }

                    if (lapTime != null) {
                        infoText.setText(String.format(getResources().getString(R.string.session_list_info_lap), lapName, lapTime, lapNumber));
                    } else {
                        infoText.setText(String.format(getResources().getString(R.string.session_list_info_lap_no_time), lapName));
                    }

                    infoText.setVisibility(View.VISIBLE);
                } else {
                    infoText.setVisibility(View.GONE);
                }

                // Null and empty descriptions both hide the description line.
                if (session.info.description != null && !session.info.description.equals("")) {
                    descriptionText.setVisibility(View.VISIBLE);
                    descriptionText.setText(session.info.description);
                } else {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            // The tag is set even when the entry is null, so onItemClick can tell real sessions
            // from empty rows.
            v.setTag(session);
            return v;
        }
    }
}
