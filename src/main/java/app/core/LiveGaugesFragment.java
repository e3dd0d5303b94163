package app.core;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The gauges page of the live screen: the gauges of LiveGaugesConfig in the chosen layout, and an
 * edit button that starts the layout edit mode (an action mode offering the layout choice; each
 * gauge's edit button opens its settings).
 */
public final class LiveGaugesFragment extends CoFragment implements TimerWidgetBase.WidgetListener {
    private DrawerListView gaugeLayout;
    private ImageButton editButton;
    private boolean buttonFaded;
    private EditMenuCallback editMenuCallback;
    ActionMode actionMode;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_live_gauges, container, false);
        gaugeLayout = (DrawerListView) view.findViewById(R.id.gauge_layout);
        editButton = (ImageButton) view.findViewById(R.id.edit_button);
        return view;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (presenter != null) {
            final LiveGaugesConfig config = (LiveGaugesConfig) presenter;
            gaugeLayout.setDelegate(config.channelProvider);
            editButton.setBackgroundDrawable(DrawableFactory.createOvalStateDrawable(getResources().getColor(R.color.live_floating_button), false));
            editButton.setOnClickListener(new ClickListenerAdapter(new EditLayoutAction(config)));
        }
    }

    @Override
    public final EditorPage createPresenter(final ViewTag navigator, final EditorPage parent) {
        return new LiveGaugesConfig((Environment2) parent, navigator, this);
    }

    @Override
    public final void save() {
        gaugeLayout.updateEditMode();
    }

    @Override
    public final void load() {
        gaugeLayout.updateViews();
    }

    @Override
    public final void refresh() {
        final LiveGaugesConfig config = (LiveGaugesConfig) presenter;
        ViewBinder.bind(editButton, new EditLayoutAction(config));
        final boolean loading = config.isLoading();
        // The button fades only when loading changes, not on every refresh.
        if (!buttonFaded && loading) {
            editButton.animate().alpha(0.0F).setDuration(500L).start();
            buttonFaded = true;
        }
        else if (buttonFaded && !loading) {
            editButton.animate().alpha(1.0F).setDuration(500L).start();
            buttonFaded = false;
        }
    }

    @Override
    public final void pause() {
        if (actionMode == null) {
            editMenuCallback = new EditMenuCallback();
            actionMode = getActivity().startActionMode(editMenuCallback);
        }
    }

    @Override
    public final void resume() {
        if (actionMode != null && editMenuCallback != null) {
            if (!editMenuCallback.finished) {
                editMenuCallback.finished = true;
                ((LiveGaugesConfig) presenter).pauseUpdates();
            }
            actionMode.finish();
            actionMode = null;
            editMenuCallback = null;
        }
    }

    @Override
    public final void onItemClick(final Object item) {
        // The gauges page has no timer modes to choose.
    }

    /** The edit mode's action bar: the layout choice; leaving it ends the edit mode once. */
    final class EditMenuCallback implements ActionMode.Callback {
        boolean finished;

        @Override
        public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.setTitle(R.string.live_edit_layout_title);
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            menu.clear();
            final List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
            final ChannelSpinner layoutItem = new ChannelSpinner((LiveGaugesConfig) presenter);
            items.add(new PopupMenus.PopupMenuItem(R.drawable.grid_white_24dp, R.string.menu_layout, null, true, true, false, layoutItem));
            PopupMenus.populateMenu(getActivity(), menu, Integer.MAX_VALUE, items);
            return true;
        }

        @Override
        public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return false;
        }

        @Override
        public final void onDestroyActionMode(final ActionMode mode) {
            actionMode = null;
            if (!finished) {
                finished = true;
                ((LiveGaugesConfig) presenter).pauseUpdates();
            }
        }
    }
}
