/*
 * Hosts the track map and the panels and fine editors for a track and its traps, with a
 * TrapEditorPresenter owning all the state. onCreate looks up the widgets, adds the map fragment
 * once and wires each input to a small adapter object built around the presenter. The presenter
 * calls back through the EditorView methods: refresh reads its loading flag, state, track, current
 * trap and editor trap to set visibility and text, and redraw pushes model values into the input
 * widgets. setEditorMode and showInfoPanel start two action modes, and onTrapCommitted and
 * showTrackControls finish them. Ending either mode hides the keyboard and calls commitTrap, while
 * back and up navigation both go through confirmBack.
 */
package app.core;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

/***
 Activity for viewing and editing a track and its traps.
 ***/
public class TrackEditorActivity extends BaseActivity implements TrapEditorPresenter.EditorView
{
    /***
     Text view presenting help on what to do on the track map view depending on the status.
     ***/
    private TextView
    helpText;

    /***
     Layout holding {@link #helpText}.
     ***/
    private View
    helpLayout;

    /***
     Track info panel widgets.
     ***/
    private ViewGroup
    trackInfoLayout;
    /**
     * Name of the presenter's track, or empty when there is no track; set in refresh.
     */
    private TextView
    trackNameView;
    private TextView
    trackDescriptionView;
    private ImageButton
    trackEditButton;
    private View
    trackSelectButton;

    /***
     Trap info panel widgets.
     ***/
    private ViewGroup
    trapInfoLayout;
    private ImageView
    trapIconView;
    private TextView
    trapNameView;
    private TextView
    trapTypeView;
    private ImageButton
    trapDeleteButton;
    private ImageButton
    trapEditButton;

    /*** Fine editors. ***/
    private View
    crosshairView;
    private ViewGroup
    moveEditor;
    private ViewGroup
    rotateEditor;
    private ViewGroup
    widthEditor;
    /**
     * Shows the editor trap's width, formatted in refresh.
     */
    private TextView
    widthValueView;
    /**
     * Shows the editor trap's bearing, wrapped into the non-negative range in refresh.
     */
    private TextView
    rotateValueView;
    private ViewGroup
    typeEditor;
    private ViewGroup
    trackInfoEditor;
    private SeekBar
    widthSeekBar;
    private SeekBar
    rotateSeekBar;
    private CheckBox
    unidirectionalCheckBox;
    private EditText
    trapNameEdit;
    private Spinner
    typeSpinner;
    private EditText
    trackNameEdit;
    private EditText
    trackDescriptionEdit;

    /**
     * Shown only while the presenter's loading flag is set.
     */
    private View
    progressLayout;

    /***
     Action mode shown while editing a trap.
     ***/
    private ActionMode
    trapEditorActionMode;

    /***
     Action mode shown while editing the track info.
     ***/
    private ActionMode
    trackEditorActionMode;

    /*** Set up user interface. ***/
    @Override public void onCreate (Bundle savedInstanceState)
    {
        // Android requires the base onCreate to run before the content view and widgets are set
        // up.
        super.onCreate(savedInstanceState);
        /* Enable back navigation in action bar. */
        {
            final ActionBar
            actionBar = getActionBar();

            // getActionBar returns null when the theme has no action bar, so the up arrow is only
            // enabled when there is one.
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The layout must be inflated before any findViewById call below, otherwise those lookups
        // return null.
        setContentView(R.layout.activity_track);
        /* Set up track mode UI. */
        {
            // The casts below assume the layout declares each id with a matching widget type; a
            // mismatch throws ClassCastException here rather than later.
            helpLayout = findViewById(R.id.help_layout);
            helpText = (TextView)findViewById(R.id.track_help_text);

            trackInfoLayout = (ViewGroup)findViewById(R.id.info_layout);
            trackNameView = (TextView)findViewById(R.id.track_info_name);
            trackDescriptionView = (TextView)findViewById(R.id.track_info_description);
            trackEditButton = (ImageButton)findViewById(R.id.track_info_edit_button);
            trackSelectButton = findViewById(R.id.track_info_select_another_button);
        }
        /* Set up trap mode and fine editor layouts. */
        {
            trapInfoLayout = (ViewGroup)findViewById(R.id.trap_info_layout);
            trapIconView = (ImageView)findViewById(R.id.trap_info_icon);
            trapNameView = (TextView)findViewById(R.id.trap_info_name);
            trapTypeView = (TextView)findViewById(R.id.trap_info_type);
            trapDeleteButton = (ImageButton)findViewById(R.id.trap_info_delete_button);
            trapEditButton = (ImageButton)findViewById(R.id.trap_info_edit_button);

            crosshairView = findViewById(R.id.crosshair);
            moveEditor = (ViewGroup)findViewById(R.id.track_trap_editor_move);
            rotateEditor = (ViewGroup)findViewById(R.id.track_trap_editor_rotate);
            widthEditor = (ViewGroup)findViewById(R.id.track_trap_editor_width);
            widthValueView = (TextView)findViewById(R.id.track_trap_editor_width_value);
            rotateValueView = (TextView)findViewById(R.id.track_trap_editor_rotate_value);
            typeEditor = (ViewGroup)findViewById(R.id.track_trap_editor_info);
            trackInfoEditor = (ViewGroup)findViewById(R.id.track_editor_info);
            widthSeekBar = (SeekBar)findViewById(R.id.track_trap_editor_width_seekbar);
            rotateSeekBar = (SeekBar)findViewById(R.id.track_trap_editor_rotate_seekbar);
            unidirectionalCheckBox = (CheckBox)findViewById(R.id.track_trap_editor_rotate_unidirectional_checkbox);
            trapNameEdit = (EditText)findViewById(R.id.track_trap_editor_name_edit);
            typeSpinner = (Spinner)findViewById(R.id.track_trap_editor_type_spinner);
            trackNameEdit = (EditText)findViewById(R.id.track_editor_info_name_edit);
            trackDescriptionEdit = (EditText)findViewById(R.id.track_editor_info_description_edit);
            progressLayout = findViewById(R.id.progress_layout);
        }

        // When presenter is null the layout is still shown, but no map fragment is added and no
        // widget gets a listener.
        if (presenter != null)
        {
            // After the activity is recreated the fragment manager restores the previous map
            // fragment, so a new one is added only when the container is still empty, which avoids
            // stacking two maps.
            if (getFragmentManager().findFragmentById(R.id.track_map) == null)
            {
                final FragmentTransaction
                transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.track_map, new GeneralMapTypeProvider());
                transaction.commit();
            }
            /*** Listen to UI events. ***/
            {
                // Each button gets its own action object wrapping the shared presenter; refresh
                // later passes fresh objects of the same action classes to ViewBinder.bind for
                // these buttons.
                trackEditButton.setOnClickListener(new ClickListenerAdapter(new TrapEditorPresenter.EditTrackAction((TrapEditorPresenter)presenter)));
                trackSelectButton.setOnClickListener(new ClickListenerAdapter(new TrapEditorPresenter.SelectTrackAction((TrapEditorPresenter)presenter)));
                trapDeleteButton.setOnClickListener(new ClickListenerAdapter(new TrapEditorPresenter.DeleteTrapAction((TrapEditorPresenter)presenter)));
                trapEditButton.setOnClickListener(new ClickListenerAdapter(new TrapEditorPresenter.EditTrapAction((TrapEditorPresenter)presenter)));

                // The listeners send slider moves to the presenter through these models, and
                // redraw binds new instances of the same model classes to push the current values
                // back in.
                widthSeekBar.setOnSeekBarChangeListener(new SeekBarListener(new TrapEditorPresenter.SliderModel((TrapEditorPresenter)presenter)));
                rotateSeekBar.setOnSeekBarChangeListener(new SeekBarListener(new TrapEditorPresenter.RotateSliderModel((TrapEditorPresenter)presenter)));
                unidirectionalCheckBox.setOnCheckedChangeListener(new CheckedListenerAdapter(new TrapEditorPresenter.UnidirectionalListener((TrapEditorPresenter)presenter)));
                final TrapEditorPresenter.TrapNameField
                trapNameField = new TrapEditorPresenter.TrapNameField((TrapEditorPresenter)presenter);
                // The keyboard type comes from the field's own declared input type, so each
                // EditText matches the field it edits; it is set before the watcher is added.
                trapNameEdit.setInputType(FieldBindings.inputTypeOf(trapNameField.getInputType()));
                trapNameEdit.addTextChangedListener(new TextSyncWatcher(trapNameField));
                // The spinner is built only once, here, with its item layout; redraw only calls
                // updateSpinner on it afterwards.
                SpinnerBinder.setupSpinner(this, typeSpinner, new TrapEditorPresenter.TypeLabelSource((TrapEditorPresenter)presenter), R.layout.view_normal_spinner_item);
                final TrapEditorPresenter.TrackNameField
                trackNameField = new TrapEditorPresenter.TrackNameField((TrapEditorPresenter)presenter);
                trackNameEdit.setInputType(FieldBindings.inputTypeOf(trackNameField.getInputType()));
                trackNameEdit.addTextChangedListener(new TextSyncWatcher(trackNameField));
                final TrapEditorPresenter.TrackDescriptionField
                trackDescriptionField = new TrapEditorPresenter.TrackDescriptionField((TrapEditorPresenter)presenter);
                trackDescriptionEdit.setInputType(FieldBindings.inputTypeOf(trackDescriptionField.getInputType()));
                trackDescriptionEdit.addTextChangedListener(new TextSyncWatcher(trackDescriptionField));
            }
        }
    }

    /*** Create an activity-specific presenter. ***/
    @Override public final EditorPage
    createPresenter (final ViewTag viewTag)
    {
        // The presenter receives the app singleton, the view tag it was given and this activity as
        // its EditorView, which is how it reaches refresh, redraw and the action mode methods.
        return new TrapEditorPresenter(AppSingleton.getInstance(), viewTag, this);
    }

    /*** Create or update menu items. ***/
    @Override public boolean onCreateOptionsMenu (final Menu menu)
    {
        boolean
        handled;

        // Returning false when there is no presenter leaves the options menu empty.
        if (presenter == null)
            handled = false;
        else
        {
            final List<PopupMenus.PopupMenuItem>
            items = new ArrayList<PopupMenus.PopupMenuItem>();

            /*** Populate actions. ***/
            {
                // Ten items are built on each call, each carrying a presenter action;
                // PopupMenus.populateMenu turns the list into menu entries.
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_place_white_24dp, R.string.menu_add_trap, null, true, false, false, new TrapEditorPresenter.AddTrapAction((TrapEditorPresenter)presenter)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_cloud_upload_white_24dp, R.string.menu_submit_track, null, true, false, false, new TrapEditorPresenter.SubmitTrackItem((TrapEditorPresenter)presenter)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_content_copy_white_24dp, R.string.menu_copy_track, null, true, false, false, new TrapEditorPresenter.CopyTrackAction((TrapEditorPresenter)presenter)));
                // The lock and unlock entries share the LockTrackAction class and differ only in
                // the boolean passed to it.
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_lock_outline_white_24dp, R.string.menu_locked_track, null, false, false, false, new TrapEditorPresenter.LockTrackAction((TrapEditorPresenter)presenter, true)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_lock_open_white_24dp, R.string.menu_unlocked_track, null, false, false, false, new TrapEditorPresenter.LockTrackAction((TrapEditorPresenter)presenter, false)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_directions_white_24dp, R.string.menu_navigate, null, true, false, false, new TrapEditorPresenter.NavigateAction((TrapEditorPresenter)presenter)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_save_white_24dp, R.string.menu_save, null, true, true, false, new TrapEditorPresenter.SaveAction((TrapEditorPresenter)presenter)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_file_download_white_24dp, R.string.menu_download, null, true, true, false, new TrapEditorPresenter.DownloadAction((TrapEditorPresenter)presenter)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_share_white_24dp, R.string.menu_share, null, false, true, false, new TrapEditorPresenter.ShareAction((TrapEditorPresenter)presenter)));
                items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_delete_white_24dp, R.string.menu_delete, null, false, true, false, new TrapEditorPresenter.DeleteTrackAction((TrapEditorPresenter)presenter)));
            }
            /*** Generate menu items. ***/
            PopupMenus.populateMenu(this,menu, 5, items);
            // Reporting true lets Android show the menu that was just filled.
            handled = true;
        }

        return (handled);
    }

    /*** Handle menu item click. ***/
    @Override public boolean onOptionsItemSelected (final MenuItem item)
    {
        final int
        menuItemId = item.getItemId();
        boolean
        handled;

        // android.R.id.home is the up arrow that onCreate enables on the action bar.
        switch (menuItemId)
        {
            case android.R.id.home:
                // The press counts as handled even when confirmBack refuses, so a refused up press
                // is consumed and the activity stays open.
                if (((TrapEditorPresenter)presenter).confirmBack())
                    finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return (handled);
    }

    /*** Only go back when the presenter allows it. ***/
    @Override public void onBackPressed ()
    {
        // When confirmBack returns false the back press is swallowed and the activity stays.
        if (((TrapEditorPresenter)presenter).confirmBack())
            super.onBackPressed();
    }

    /*** Setup model/view bindings. ***/
    @Override public final void
    redraw ()
    {
        // Each binder receives a fresh model over the same presenter and copies its current value
        // into the widget.
        SeekBarBinder.bind(widthSeekBar, new TrapEditorPresenter.SliderModel((TrapEditorPresenter)presenter));
        SeekBarBinder.bind(rotateSeekBar, new TrapEditorPresenter.RotateSliderModel((TrapEditorPresenter)presenter));
        StreamReader.bindCheckBox(unidirectionalCheckBox, new TrapEditorPresenter.UnidirectionalListener((TrapEditorPresenter)presenter));
        FieldBindings.bindEditText(trapNameEdit, new TrapEditorPresenter.TrapNameField((TrapEditorPresenter)presenter));
        SpinnerBinder.updateSpinner(typeSpinner, new TrapEditorPresenter.TypeLabelSource((TrapEditorPresenter)presenter));
        FieldBindings.bindEditText(trackNameEdit, new TrapEditorPresenter.TrackNameField((TrapEditorPresenter)presenter));
        FieldBindings.bindEditText(trackDescriptionEdit, new TrapEditorPresenter.TrackDescriptionField((TrapEditorPresenter)presenter));
    }

    /**
     Refresh widgets to match the current presenter state.
     **/
    @Override public final void
    refresh ()
    {
        // Every line in this method casts and dereferences presenter, so refresh must only run
        // once a presenter exists.
        progressLayout.setVisibility(((TrapEditorPresenter)presenter).loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the help area's space, so the layout does not shift
        // when the state changes.
        helpLayout.setVisibility(((TrapEditorPresenter)presenter).track != null
                && ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.ViewingTrack ? View.VISIBLE : View.INVISIBLE);
        // The help text is empty unless the state is ViewingTrack or ViewingTrap and a track
        // exists. After that the trap flags pick the string: with neither trap it is string 1712,
        // with only the primary trap 1713, with only the secondary trap 1714, and with both 1715.
        helpText.setText(((TrapEditorPresenter)presenter).state != TrapEditorPresenter.EditorState.ViewingTrack
                && ((TrapEditorPresenter)presenter).state != TrapEditorPresenter.EditorState.ViewingTrap
                || ((TrapEditorPresenter)presenter).track == null ? ""
                : !((TrapEditorPresenter)presenter).track.hasPrimaryTrap() && !((TrapEditorPresenter)presenter).track.hasSecondaryTrap()
                ? ((TrapEditorPresenter)presenter).context.getPrefs().getString(10, 1712, "")
                : !((TrapEditorPresenter)presenter).track.hasSecondaryTrap()
                ? ((TrapEditorPresenter)presenter).context.getPrefs().getString(10, 1713, "")
                : !((TrapEditorPresenter)presenter).track.hasPrimaryTrap()
                ? ((TrapEditorPresenter)presenter).context.getPrefs().getString(10, 1714, "")
                : ((TrapEditorPresenter)presenter).context.getPrefs().getString(10, 1715, ""));
        // The track panel shows in both viewing states whenever a track exists, and is hidden but
        // keeps its space in every editor state.
        trackInfoLayout.setVisibility(((TrapEditorPresenter)presenter).track != null
                && (((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.ViewingTrap
                || ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.ViewingTrack) ? View.VISIBLE : View.INVISIBLE);
        // Rebinding on every refresh lets the button follow the presenter's current state.
        ViewBinder.bind(trackSelectButton, new TrapEditorPresenter.SelectTrackAction((TrapEditorPresenter)presenter));
        trackNameView.setText(((TrapEditorPresenter)presenter).track != null ? ((TrapEditorPresenter)presenter).track.mName : "");
        // A null or empty description falls back to a preference string, so the view is never left
        // blank because of a missing description.
        trackDescriptionView.setText(((TrapEditorPresenter)presenter).track != null
                && ((TrapEditorPresenter)presenter).track.description != null
                && ((TrapEditorPresenter)presenter).track.description.length() > 0 ? ((TrapEditorPresenter)presenter).track.description
                : ((TrapEditorPresenter)presenter).context.getPrefs().getString(10, 1716, ""));
        ViewBinder.bind(trackEditButton, new TrapEditorPresenter.EditTrackAction((TrapEditorPresenter)presenter));

        // The trap panel stays visible through all four trap editor states, so the trap's summary
        // remains on screen while a fine editor is open; it is hidden in ViewingTrack and
        // TrackInfoEditor.
        trapInfoLayout.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.ViewingTrap
                || ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorType
                || ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorPosition
                || ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorRotation
                || ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorWidth ? View.VISIBLE : View.INVISIBLE);
        ViewBinder.bind(trapEditButton, new TrapEditorPresenter.EditTrapAction((TrapEditorPresenter)presenter));
        ViewBinder.bind(trapDeleteButton, new TrapEditorPresenter.DeleteTrapAction((TrapEditorPresenter)presenter));
        // A null current trap gives an empty name. The icon chosen next tests for type 2 or 3
        // first, so 3 gets the finish marker, 1 and 5 get the start marker, 4 the split marker,
        // and any other type the disabled marker.
        trapNameView.setText(((TrapEditorPresenter)presenter).getCurrentTrap() == null ? "" : ((TrapEditorPresenter)presenter).getCurrentTrap().mName);
        /* Without a current trap the type counts as 0, which shows the disabled marker. */
        trapIconView.setImageResource(((TrapEditorPresenter)presenter).getCurrentTrap() == null ? R.drawable.maps_disabled_marker
                : (((TrapEditorPresenter)presenter).getCurrentTrap().type == 2
                || ((TrapEditorPresenter)presenter).getCurrentTrap().type == 3) ? R.drawable.maps_finish_marker
                : (((TrapEditorPresenter)presenter).getCurrentTrap().type == 1
                || ((TrapEditorPresenter)presenter).getCurrentTrap().type == 3
                || ((TrapEditorPresenter)presenter).getCurrentTrap().type == 5) ? R.drawable.maps_start_marker
                : ((TrapEditorPresenter)presenter).getCurrentTrap().type == 4 ? R.drawable.maps_split_marker
                : R.drawable.maps_disabled_marker);
        // While the trap is being moved the line shows latitude and longitude. Otherwise it shows
        // the type label, the bearing and the width. A negative bearing is raised by 360000 before
        // decoding, so -90000 is formatted as 270000 would be.
        trapTypeView.setText(((TrapEditorPresenter)presenter).getCurrentTrap() == null ? ""
                : ((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorPosition
                ? ((TrapEditorPresenter)presenter).context.getLocaleFormatter().formatSignedValue(((TrapEditorPresenter)presenter).getCurrentTrap().centerLatitude, 21)
                + ", " + ((TrapEditorPresenter)presenter).context.getLocaleFormatter().formatSignedValue(((TrapEditorPresenter)presenter).getCurrentTrap().centerLongitude, 21)
                : ((TrapEditorPresenter)presenter).context.getLocaleFormatter().getStringById11(((TrapEditorPresenter)presenter).getCurrentTrap().type)
                + ", " + ((TrapEditorPresenter)presenter).context.getLocaleFormatter().formatSignedValue(UnitTable.decodeScaled(((TrapEditorPresenter)presenter).getCurrentTrap().bearing >= 0 ? ((TrapEditorPresenter)presenter).getCurrentTrap().bearing : (360000 + ((TrapEditorPresenter)presenter).getCurrentTrap().bearing)), 11)
                + ", " + ((TrapEditorPresenter)presenter).context.getLocaleFormatter().formatSignedValue(UnitTable.decodeScaled(((TrapEditorPresenter)presenter).getCurrentTrap().width), 3));
        // These editors use GONE so they take no space when closed. Each tests a different state,
        // so at most one of them is visible at a time; the crosshair shares TrapEditorPosition
        // with the move editor.
        typeEditor.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorType ? View.VISIBLE : View.GONE);
        widthEditor.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorWidth ? View.VISIBLE : View.GONE);
        rotateEditor.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorRotation ? View.VISIBLE : View.GONE);
        moveEditor.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorPosition ? View.VISIBLE : View.GONE);
        trackInfoEditor.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrackInfoEditor ? View.VISIBLE : View.GONE);
        crosshairView.setVisibility(((TrapEditorPresenter)presenter).state == TrapEditorPresenter.EditorState.TrapEditorPosition ? View.VISIBLE : View.GONE);
        // editorTrap is dereferenced here in every state, so it must be non-null whenever refresh
        // runs, even when no trap is being edited.
        widthValueView.setText(((TrapEditorPresenter)presenter).context.getLocaleFormatter().formatSignedValue(UnitTable.decodeScaled(((TrapEditorPresenter)presenter).editorTrap.width), 3));
        // Uses the same wrap as the summary line: a negative bearing such as -45000 becomes 315000
        // before it is decoded and formatted.
        rotateValueView.setText(((TrapEditorPresenter)presenter).context.getLocaleFormatter().formatSignedValue(UnitTable.decodeScaled(((TrapEditorPresenter)presenter).editorTrap.bearing >= 0
                ? ((TrapEditorPresenter)presenter).editorTrap.bearing
                : (((TrapEditorPresenter)presenter).editorTrap.bearing + 360000)), 11));
        // invalidateOptionsMenu makes Android call onCreateOptionsMenu again, so the options menu
        // is rebuilt after every refresh.
        invalidateOptionsMenu();
    }

    /*** Enter trap editing mode, hiding the keyboard if asked. ***/
    @Override public final void
    setEditorMode (final boolean trapMode)
    {
        InputMethodManager imm;
        View                currentFocus;

        // The keyboard is hidden only when trapMode is true and some view holds focus;
        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly in place.
        if (trapMode)
        {
            currentFocus = getCurrentFocus();
            if (currentFocus != null)
            {
                imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Only one trap action mode exists at a time; while it is active, further calls do nothing
        // beyond the keyboard step, whatever the argument.
        if (trapEditorActionMode == null)
        {
            // Inside the anonymous callback, this refers to the callback, so the activity is
            // captured here for populateMenu.
            final TrackEditorActivity
            editor = this;

            trapEditorActionMode = startActionMode(new ActionMode.Callback()
            {
                @Override public boolean onCreateActionMode (final ActionMode mode, final Menu menu)
                {
                    final List<PopupMenus.PopupMenuItem>
                    items = new ArrayList<PopupMenus.PopupMenuItem>();

                    /*** Populate actions. ***/
                    {
                        // The four entries open the type, move, rotate and width editors through
                        // the presenter actions they carry.
                        items.add(new PopupMenus.PopupMenuItem(R.drawable.edit_info_white_24dp, R.string.menu_type_trap, null, true, true, false, new TrapEditorPresenter.DismissAction((TrapEditorPresenter)presenter)));
                        items.add(new PopupMenus.PopupMenuItem(R.drawable.move_white_24dp, R.string.menu_move_trap, null, true, true, false, new TrapEditorPresenter.RefreshAction((TrapEditorPresenter)presenter)));
                        items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_rotate_right_white_24dp, R.string.menu_rotate_trap, null, true, true, false, new TrapEditorPresenter.ReloadAction((TrapEditorPresenter)presenter)));
                        items.add(new PopupMenus.PopupMenuItem(R.drawable.width_white_24dp, R.string.menu_width_trap, null, true, true, false, new TrapEditorPresenter.WidthAction((TrapEditorPresenter)presenter)));
                    }
                    /*** Generate menu items. ***/
                    PopupMenus.populateMenu(editor,menu, 5, items);

                    // Returning true lets the action mode start.
                    return (true);
                }

                @Override public boolean onPrepareActionMode (final ActionMode mode, final Menu menu)
                {
                    // False tells Android the menu did not change, so nothing is redrawn.
                    return (false);
                }

                @Override public boolean onActionItemClicked (final ActionMode mode, final MenuItem item)
                {
                    // False reports that this callback did not handle the click.
                    return (false);
                }

                @Override public void onDestroyActionMode (final ActionMode mode)
                {
                    final InputMethodManager
                            imm;
                    final View
                            currentFocus = getCurrentFocus();

                    // Clearing the field lets a later setEditorMode call start a fresh mode, and
                    // makes onTrapCommitted find nothing to finish. The keyboard is then hidden
                    // and the trap is committed, whether the user closed the mode or code finished
                    // it.
                    trapEditorActionMode = null;
                    if (currentFocus != null)
                    {
                        imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    ((TrapEditorPresenter)presenter).commitTrap();
                }
            });
        }
    }

    /*** Finish trap action mode. ***/
    @Override public final void
    onTrapCommitted ()
    {
        // finish also runs the callback's onDestroyActionMode, which hides the keyboard and calls
        // commitTrap.
        if (trapEditorActionMode != null)
        {
            trapEditorActionMode.finish();
            // Leaves the field null whether or not the destroy callback has already cleared it.
            trapEditorActionMode = null;
        }
    }

    /*** Start the track info editing action mode. ***/
    @Override public final void
    showInfoPanel()
    {
        // Only one track info action mode exists at a time; repeated calls while it is active do
        // nothing.
        if (trackEditorActionMode == null)
        {
            trackEditorActionMode = startActionMode(new ActionMode.Callback()
            {
                @Override public boolean onCreateActionMode (final ActionMode mode, final Menu menu)
                {
                    // The mode adds no menu items; it only carries the title set below, and ending
                    // it ends track info editing.
                    return (true);
                }

                @Override public boolean onPrepareActionMode (final ActionMode mode, final Menu menu)
                {
                    return (false);
                }

                @Override public boolean onActionItemClicked (final ActionMode mode, final MenuItem item)
                {
                    return (false);
                }

                @Override public void onDestroyActionMode (final ActionMode mode)
                {
                    final InputMethodManager
                            imm;
                    final View
                            currentFocus = getCurrentFocus();

                    // Cleared first so the next showInfoPanel call can start a new mode; the
                    // teardown then hides the keyboard and calls commitTrap, the same as the trap
                    // mode does.
                    trackEditorActionMode = null;
                    if (currentFocus != null)
                    {
                        imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    ((TrapEditorPresenter)presenter).commitTrap();
                }
            });

            // startActionMode can return null when no mode is started, so the title is set only on
            // a real mode.
            if (trackEditorActionMode != null)
                trackEditorActionMode.setTitle(R.string.track_editor_title);
        }
    }

    /*** Finish the track info editing action mode. ***/
    @Override public final void
    showTrackControls ()
    {
        // Finishing the mode runs its destroy callback, which hides the keyboard and calls
        // commitTrap; when no mode is active nothing happens.
        if (trackEditorActionMode != null)
        {
            trackEditorActionMode.finish();
            trackEditorActionMode = null;
        }
    }
}
