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

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valrinia.app.ui.MainActivity;
import com.valrinia.app.ui.session.SessionActivity;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppComponents;
import core.BackgroundWorker;
import core.ExportQueue;
import core.ScreenTracker;
import core.SessionInfo;
import core.SessionListLoader;
import core.SessionStore;
import core.ValueFormatter;
import core.WorkerTask;

/**
 * Lists stored sessions after applying settings.sessionFilter. Loads run in a worker that
 * workerManager keeps under "sessionListWorker", so a load started by an earlier instance of this
 * screen outlives it.
 */
public class SessionListActivity extends SherlockActivity implements AdapterView.OnItemClickListener, BackgroundWorker.Listener
{
    private ListView sessionListView;
    private SessionAdapter adapter;
    private View progressView;
    private View mEmptyView;

    private BackgroundWorker sessionWorker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_sessionlist);

        sessionListView = (ListView) findViewById(R.id.session_list);
        mEmptyView = findViewById(R.id.session_list_empty);
        progressView = findViewById(R.id.session_list_progress);
        sessionListView.setOnItemClickListener(this);

        adapter = new SessionAdapter(this);
        sessionListView.setAdapter(adapter);

        sessionWorker = AppComponents.getInstance().workerManager.workers.get("sessionListWorker");
        // A load still running from a previous instance reports to this one instead.
        if (sessionWorker != null) {
            sessionWorker.listener = this;
        }

        // The store is loaded once and then reused; later creations show the cached entries, and
        // only the refresh item reloads.
        if (!AppComponents.getInstance().sessionStore.loaded) {
            reload();
        }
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

        ScreenTracker screenTracker = AppComponents.getInstance().screenTracker;
        // The name length and starting value both come from the table's fourth entry: length is 12
        // minus twice that entry.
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
                screenTracker.trackScreen(new String(bytes, 0).intern());
                return;
            }
            value = value + data[index] - 1;
        }
    }

    private static final byte[] lookupBytes = {96, 60, 81, 0, 19, 15, 1, -9, 7, 0, -77, 77, -2, 11, 2};

    private static int seed = 101;

    /**
     * Three exclusive states: a running worker shows progress only, an empty filter result shows
     * the empty view, and anything else shows the list. INVISIBLE keeps each view's layout space.
     * The adapter only gets a new list when it is non-empty.
     */
    private void updateViews() {
        if (sessionWorker != null) {
            sessionListView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            List sessions = AppComponents.getInstance().sessionStore.getSessions(AppComponents.getInstance().settings.sessionFilter);
            if (sessions.size() == 0) {
                sessionListView.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            } else {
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
        intent.putExtras(new Bundle());
        activity.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.session_list, menu);

        // Refresh is only available while no load is running.
        menu.findItem(R.id.menu_refresh).setEnabled(sessionWorker == null);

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
                ExportQueue.show(this, null);
                return true;
            case R.id.menu_refresh:
                reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        // Only one load runs at a time. Without an account key nothing starts, and the screen
        // shows whatever the store already holds.
        if (sessionWorker != null) {
            return;
        }

        SessionStore store = AppComponents.getInstance().sessionStore;
        SessionListLoader loader;
        if (store.accountKey != null) {
            loader = new SessionListLoader(store.connection, store.accountKey, store.options);
        } else {
            loader = null;
        }

        if (loader != null) {
            sessionWorker = AppComponents.getInstance().workerManager.start("sessionListWorker", this, this, loader);
        }

        updateViews();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onFinished(WorkerTask loader) {
        // The results are read from the worker's task, not from the argument.
        ArrayList<SessionStore.Entry> results = ((SessionListLoader) sessionWorker.task).results;
        SessionStore store = AppComponents.getInstance().sessionStore;
        store.entries = results;
        // The id index is rebuilt from the new list. If two entries share an id, the later one
        // wins.
        store.entriesById.clear();
        for (SessionStore.Entry entry : store.entries) {
            store.entriesById.put(entry.info.id, entry);
        }
        store.loaded = true;
        // The slot is set to null rather than removed, so a later onCreate sees no running worker
        // and reload may start again.
        AppComponents.getInstance().workerManager.workers.put("sessionListWorker", null);
        sessionWorker = null;

        updateViews();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onProgress(int page, int pages) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the entry set in getView. Rows built for a null entry carry a null tag and
        // are ignored.
        if (view.getTag() instanceof SessionStore.Entry) {
            SessionStore.Entry channelSessionWrapper = (SessionStore.Entry) view.getTag();
            SessionActivity.start(this, channelSessionWrapper.info.id);
        }
    }

    final class SessionAdapter extends ArrayAdapter<SessionStore.Entry> {
        private final LayoutInflater mInflater;
        List<SessionStore.Entry> sessions;

        public SessionAdapter(SessionListActivity activity) {
            super(activity, R.layout.view_sessionlist_item);

            // This uses the enclosing activity's getSystemService.
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            // The count stays 0 until updateViews hands over the first non-empty list.
            return sessions == null ? 0 : sessions.size();
        }

        @Override
        public final View getView(int pos, View v, ViewGroup parent) {
            if (v == null)
                v = mInflater.inflate(R.layout.view_sessionlist_item, parent, false);

            final SessionStore.Entry session = sessions.get(pos);
            if (session != null) {
                final TextView nameText = (TextView) v.findViewById(R.id.name_text);
                final TextView distanceText = (TextView) v.findViewById(R.id.distance_text);
                final TextView dateText = (TextView) v.findViewById(R.id.date_text);
                final TextView infoText = (TextView) v.findViewById(R.id.info_text);
                final TextView descriptionText = (TextView) v.findViewById(R.id.description_text);
                final TextView sizeText = (TextView) v.findViewById(R.id.size_text);

                nameText.setText(AppComponents.getInstance().formatter.formatName(session.info));
                long fileSize = session.info.fileSize;
                // Long.MAX_VALUE marks an unknown size, distance, duration or lap time. The first
                // three are shown as 0.
                sizeText.setText(AppComponents.getInstance().formatter.formatSize(fileSize == Long.MAX_VALUE ? 0 : fileSize));

                long duration = session.info.duration;
                long distance = session.info.distance;

                distanceText.setText(AppComponents.getInstance().formatter.formatDistance(distance == Long.MAX_VALUE ? 0 : distance) + " (" + AppComponents.getInstance().formatter.formatDuration(duration == Long.MAX_VALUE ? 0 : duration, 2, 0, true) + ")");

                ValueFormatter formatter = AppComponents.getInstance().formatter;
                SessionInfo info = session.info;
                // If there is no start date, the creation date is shown.
                dateText.setText(formatter.formatDate(info.startDate != null ? info.startDate : info.createdDate));

                String lapName = session.info.getLapName();
                if (lapName != null) {
                    int lapNumber = session.info.lapNumber;
                    String lapTime = null;
                    // An unknown lap time switches to the format that leaves out time and lap
                    // number.
                    if (session.info.lapTime != Long.MAX_VALUE) {
                        lapTime = AppComponents.getInstance().formatter.formatLapTime(session.info.lapTime, 2, false, true, true);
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

                // An empty description is hidden the same way as a null one.
                if (session.info.description != null && !session.info.description.equals("")) {
                    descriptionText.setVisibility(View.VISIBLE);
                    descriptionText.setText(session.info.description);
                } else {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            // The tag is set even for a null entry so a recycled row does not keep a stale one.
            v.setTag(session);
            return v;
        }
    }
}
