/*
 * Fragment for the track widget: a title, an optional alert line, an optional help line and four
 * buttons whose actions are built on its ToolbarController presenter. onCreateView stores the
 * views, onActivityCreated attaches click listeners once a presenter exists, and refresh
 * recomputes the texts and visibility from the hub's selector and scanner state, then rebinds the
 * buttons. Successful activity results are passed to the presenter with any saved coState.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrinia.pro.R;

public final class TrackWidgetFragment extends CoFragment implements ToolbarController.Refresher {
    private TextView titleText;
    private View pickTrackButton;
    private View createTrackButton;
    private View addTrapButton;
    private View openTrackButton;
    private TextView helpText;
    private TextView alertText;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The later callbacks use these fields without null checks, so they must be found here
        // before onActivityCreated or refresh runs.
        View view = inflater.inflate(R.layout.fragment_trackwidget, viewGroup, false);
        this.pickTrackButton = view.findViewById(R.id.pick_track_button);
        this.openTrackButton = view.findViewById(R.id.open_track_button);
        this.createTrackButton = view.findViewById(R.id.create_track_button);
        this.addTrapButton = view.findViewById(R.id.add_trap_button);
        this.titleText = (TextView) view.findViewById(R.id.title_text);
        this.helpText = (TextView) view.findViewById(R.id.help_text);
        this.alertText = (TextView) view.findViewById(R.id.alert_text);
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ToolbarController toolbarController = (ToolbarController) this.presenter;
        // Listeners are attached only when a presenter exists; otherwise the buttons stay without
        // click handlers.
        if (toolbarController != null) {
            this.pickTrackButton.setOnClickListener(new ClickListenerAdapter(new ExportSelectionAction((ToolbarController) this.presenter)));
            this.openTrackButton.setOnClickListener(new ClickListenerAdapter(new OpenTrapEditorAction((ToolbarController) this.presenter)));
            this.createTrackButton.setOnClickListener(new ClickListenerAdapter(new AddTrapLineAction((ToolbarController) this.presenter)));
            this.addTrapButton.setOnClickListener(new ClickListenerAdapter(new AddTrapAction((ToolbarController) this.presenter)));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        SavedStates.CoState state = null;
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; cancellation and other result codes are ignored.
        if (resultCode == -1) {
            EditorPage cohost = (ToolbarController) this.presenter;
            // A missing intent, extras or coState bundle leaves state null, and handleResult still
            // receives it along with the request code.
            Bundle extras = data != null ? data.getExtras() : null;
            if (extras != null) {
                Bundle savedState = extras.getBundle("coState");
                if (savedState != null) {
                    state = new SavedStates.CoState(savedState);
                }
            }
            cohost.handleResult(state, requestCode);
        }
    }

    @Override
    public final EditorPage createPresenter(ViewTag navigator, EditorPage parent) {
        // The parent presenter must be an Environment2; any other type fails the cast.
        return new ToolbarController((Environment2) parent, navigator, this);
    }

    @Override
    public final void refresh() {
        String str = null;
        String title;
        // presenter is cast and dereferenced without a null check, so refresh must only run once a
        // presenter is set.
        ToolbarController titleController = (ToolbarController) this.presenter;
        // The title has four outcomes: the selected track's name; string 2101 when pendingId is
        // not Long.MAX_VALUE; the best candidate's label, name and formatted distance; or fallback
        // string 2103.
        TrapLine currentTrack = titleController.hub.selector.trapLine;
        if (currentTrack == null) {
            if (titleController.hub.selector.pendingId != Long.MAX_VALUE) {
                title = titleController.context.getPrefs().getString(10, 2101, "");
            } else {
                TrapLine selectedTrap = titleController.hub.scanner.bestCandidate;
                if (selectedTrap != null) {
                    // Distance from the latest sample to the selected trap; NaN when no sample is available
                    TrackSession sample = titleController.hub.getCurrentTrack();
                    // Stats values at indices 7 and 8 of the current sample are passed to
                    // distanceTo as its two coordinates.
                    double firstCoordinate = sample != null ? sample.stats.values.getDouble(7) : Double.NaN;
                    TrackSession sample2 = titleController.hub.getCurrentTrack();
                    double distance = selectedTrap.distanceTo(firstCoordinate, sample2 != null ? sample2.stats.values.getDouble(8) : Double.NaN);
                    // A NaN distance, for example when there is no current sample, falls back to
                    // the same string used when there is no candidate.
                    if (!Double.isNaN(distance)) {
                        title = String.format("%s: %s (%s)", titleController.context.getPrefs().getString(10, 2102, ""), selectedTrap.mName,
                                titleController.context.getLocaleFormatter().formatValue(distance, 2, true));
                    } else {
                        title = titleController.context.getPrefs().getString(10, 2103, "");
                    }
                } else {
                    title = titleController.context.getPrefs().getString(10, 2103, "");
                }
            }
        } else {
            title = currentTrack.mName;
        }
        this.titleText.setText(title);
        TextView textView = this.alertText;
        ToolbarController toolbarController = (ToolbarController) this.presenter;
        String str2 = null;
        // The alert applies only to a selected track: one string when it lacks a primary trap,
        // another when it has one but lacks a secondary trap, and otherwise null.
        TrapLine track = toolbarController.hub.selector.trapLine;
        if (track != null) {
            if (!track.hasPrimaryTrap()) {
                str2 = toolbarController.context.getPrefs().getString(10, 2104, "");
            } else if (!track.hasSecondaryTrap()) {
                str2 = toolbarController.context.getPrefs().getString(10, 2105, "");
            }
        }
        textView.setText(str2);
        boolean z = true;
        TextView textView2 = this.alertText;
        if (str2 == null) {
            z = false;
        }
        // 0 and 8 are View.VISIBLE and View.GONE, so a null text removes the view from the layout.
        textView2.setVisibility(z ? 0 : 8);
        TextView textView3 = this.helpText;
        ToolbarController toolbarController2 = (ToolbarController) this.presenter;
        boolean z2 = false;
        // Help text appears only when no track is selected or pending, and its string depends on
        // whether the scanner has a best candidate.
        if (toolbarController2.hub.selector.trapLine == null && toolbarController2.hub.selector.pendingId == Long.MAX_VALUE) {
            z2 = true;
        }
        if (z2) {
            if (toolbarController2.hub.scanner.bestCandidate != null) {
                str = toolbarController2.context.getPrefs().getString(10, 2106, "");
            } else {
                str = toolbarController2.context.getPrefs().getString(10, 2107, "");
            }
        }
        textView3.setText(str);
        boolean z3 = true;
        TextView textView4 = this.helpText;
        if (str == null) {
            z3 = false;
        }
        textView4.setVisibility(z3 ? 0 : 8);
        // New action objects are bound on every refresh, separately from the click listeners set
        // in onActivityCreated.
        ViewBinder.bind(this.pickTrackButton, new ExportSelectionAction((ToolbarController) this.presenter));
        ViewBinder.bind(this.openTrackButton, new OpenTrapEditorAction((ToolbarController) this.presenter));
        ViewBinder.bind(this.createTrackButton, new AddTrapLineAction((ToolbarController) this.presenter));
        ViewBinder.bind(this.addTrapButton, new AddTrapAction((ToolbarController) this.presenter));
    }
}
