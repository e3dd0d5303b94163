/*
 * Shows a list of names supplied by a LogFileCollector presenter. When a name is tapped, the
 * collector's filename is attached as a video file to the first linked media item with that name.
 * onCreate builds the list and title only when a presenter exists. LinkAdapter reads the
 * presenter's names for the row count and row text, and each LinkViewHolder maps its tapped row
 * back to the same list. After a tap, the collector's settings receive a success flag and are then
 * closed.
 */
package app.core;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrinia.pro.R;

import java.util.Collections;

public class SessionVideoLinkActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private SessionVideoLinkActivity.LinkAdapter adapter;
    private TextView titleView;

    public SessionVideoLinkActivity() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_session_video_link_after);

        // Without a presenter none of the views are wired, so the cancel button and the list stay
        // inert.
        if (this.presenter != null) {
            this.recyclerView = (RecyclerView) this.findViewById(R.id.list);
            final View cancelView = this.findViewById(R.id.cancel);
            this.titleView = (TextView) this.findViewById(R.id.text);
            this.adapter = new SessionVideoLinkActivity.LinkAdapter();
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.setAdapter(this.adapter);

            final SessionVideoLinkActivity activity = this;
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View _view) {
                    activity.finish();
                }
            });

            // The preference string serves as a format pattern, with the collector's filename
            // passed as its only argument.
            this.titleView.setText(String.format(
                    ((LogFileCollector) this.presenter).host.getPrefs()
                            .getString(10, 642, ""),
                    ((LogFileCollector) this.presenter).filename));
        }
    }

    @Override
    public final LogFileCollector createPresenter(final ViewTag navigator) {
        return new LogFileCollector(AppSingleton.getInstance(), navigator);
    }

    final class LinkAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                final int viewType) {
            // activity.new binds each holder to the outer activity instance, which the holder
            // needs to reach the presenter on click.
            return activity.new LinkViewHolder(this.inflater.inflate(
                    R.layout.view_session_video_link_after_item, parent,
                    false));
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder,
                final int position) {
            final SessionVideoLinkActivity.LinkViewHolder viewHolder
                    = (SessionVideoLinkActivity.LinkViewHolder) holder;

            viewHolder.titleText.setText(((LogFileCollector)
                    activity.presenter).names.get(position));
        }

        public LinkAdapter() {
            super();
            this.inflater = LayoutInflater.from(SessionVideoLinkActivity.this);
            this.activity = SessionVideoLinkActivity.this;
        }

        @Override
        public final int getItemCount() {
            return ((LogFileCollector) this.activity.presenter).names.size();
        }

        private SessionVideoLinkActivity activity;
    }

    final class LinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;

        @Override
        public final void onClick(final View _view) {
            final LogFileCollector collector = (LogFileCollector) this.activity.presenter;
            // The position indexes names, the same list the adapter counts and binds, so the
            // tapped row maps to the name it shows.
            final int position = this.getAdapterPosition();
            final String name = collector.names.get(position);

            // Sessions are searched in entry order and the loop stops at the first linked match,
            // so at most one session is modified and saved; missing or unlinked items are passed
            // over.
            for (final TrackSession session : collector.entries) {
                final ProgramItem media = session.session.videosByName.get(name);

                if (media != null && media.isLinked) {
                    session.session.addVideoFiles(media, Collections.singletonList(collector.filename));
                    session.session.save();
                    break;
                }
            }

            // This runs whether or not a match was found, so every tap records success and closes
            // the settings.
            final KeyValueStore bundle = collector.host.createEmptyBundleHolder();
            bundle.putBoolean("success", true);
            collector.settings.save(bundle);
            collector.settings.close();
        }

        public LinkViewHolder(final View view) {
            super(view);
            this.activity = SessionVideoLinkActivity.this;
            view.setOnClickListener(this);
            this.titleText = (TextView) view.findViewById(R.id.title_text);
        }

        private SessionVideoLinkActivity activity;
    }
}
