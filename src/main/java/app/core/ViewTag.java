/*
 * Turns navigation and UI requests from a screen into Android actions: each HomeNavigator method
 * opens a particular activity, dialog fragment, alert dialog, toast, external app or window flag
 * on behalf of one activity or fragment. A tag is either a root built on a BaseActivity or a child
 * built on a fragment with a parent tag, and the session and channel set are always read from the
 * root at the end of the parent chain. Every activity launch shares one timestamp, so a launch
 * within half a second of the last accepted one is dropped. At most one AlertDialog is tracked at
 * a time, and each ask method dismisses the previous one before showing its own.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;


import com.valrinia.app.ui.importing.ImportActivity;
import com.valrinia.pro.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * There are two modes: an activity-backed root, where fragment and parent are null, and a
 * fragment-backed child, whose dialogs and result launches go through the fragment while window
 * and finish calls still use its activity.
 */
public final class ViewTag implements HomeNavigator
{
    /**
     * Host activity in both modes; setDirty, close, canSave and the fallback fragment manager use
     * it even when a fragment is set.
     */
    public final BaseActivity activity;
    /**
     * Null for an activity-backed tag; several methods branch on this to choose between fragment
     * and activity behaviour.
     */
    private final android.app.Fragment fragment;
    private final Context context;
    /**
     * Null marks the root; getSession and getRequestedPermissions climb these links until they
     * reach it.
     */
    public final ViewTag parent;
    /**
     * The alert dialog last built by an ask method, kept so the next ask or notifyChanged can
     * dismiss it.
     */
    private Dialog dialog;
    /**
     * Only the root's value is read by getSession, so setting this on a child tag has no effect on
     * what the tag reports.
     */
    public AuthProxy session;
    public Set<Object> channels;
    /**
     * Kept so a toast that is still on screen gets its text replaced instead of stacking a second
     * toast.
     */
    private Toast lastToast;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON has been added by setDirty, so the flag is added or
     * cleared only on a change.
     */
    private boolean keepScreenOn;
    /**
     * System.nanoTime of the last accepted launch; every launch method reads and updates it to
     * drop launches that come too soon.
     */
    private long lastLaunchTime;

    /**
     * Root constructor: the activity is both host and context. lastLaunchTime stays 0, so the
     * first launch passes only once nanoTime exceeds 500,000,000.
     */
    public ViewTag(final BaseActivity activity)
    {
        this.fragment = null;
        this.activity = activity;
        this.context = activity;
        this.parent = null;
    }

    /**
     * Child constructor. The parent must be a ViewTag (or null) and the fragment's activity a
     * BaseActivity, or the casts throw.
     */
    public ViewTag(final android.app.Fragment fragment,
                   final HomeNavigator parent)
    {
        this.fragment = fragment;
        this.activity = (BaseActivity)fragment.getActivity();
        this.context = fragment.getContext();
        this.parent = (ViewTag)parent;
        // Long.MAX_VALUE plus 500,000,000 wraps to a large negative long, so the first launch
        // check in a fragment tag always passes whatever nanoTime returns.
        this.lastLaunchTime = Long.MAX_VALUE;
    }

    public AuthProxy getSession()
    {
        // The loop has no exit test; each continue moves one step up the parent chain, and the
        // return fires at the first tag whose parent is null. For a fragment tag under an activity
        // root, that is one step, returning the root's session.
        for (ViewTag tag = this; ; tag = tag.parent)
        {
            if (tag.parent != null)
            {
                continue;
            }
            return tag.session;
        }
    }

    @Override
    public Set<Object> getRequestedPermissions()
    {
        // Same climb as getSession: the channel set comes only from the root tag.
        for (ViewTag tag = this; ; tag = tag.parent)
        {
            if (tag.parent != null)
            {
                continue;
            }
            return tag.channels;
        }
    }

    @Override
    public boolean isReady()
    {
        // This and the five methods below all report the same thing: whether the root tag holds a
        // session.
        return this.getSession() != null;
    }

    @Override
    public boolean hasChanges()
    {
        return this.getSession() != null;
    }

    @Override
    public boolean isBusy()
    {
        return this.getSession() != null;
    }

    @Override
    public boolean isLoading()
    {
        return this.getSession() != null;
    }

    @Override
    public boolean isEmpty()
    {
        return this.getSession() != null;
    }

    @Override
    public boolean isActive()
    {
        return this.getSession() != null;
    }

    private void showToast(final String message, final boolean longDuration)
    {
        // A previous toast is reused only while its view exists and is shown; if getView returns
        // null or the toast has gone, a fresh one is made with the current context.
        if ((this.lastToast != null) && (this.lastToast.getView() != null) && this.lastToast.getView().isShown())
        {
            // Replacing the text keeps the old toast's duration; longDuration only affects newly
            // made toasts.
            this.lastToast.setText(message);
        }
        else
        {
            // longDuration picks LENGTH_LONG, otherwise LENGTH_SHORT.
            this.lastToast = Toast.makeText(this.context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            this.lastToast.show();
        }
    }

    @Override
    public void setEnabledFlag(final String message, final boolean longDuration)
    {
        // This and the next two methods all show the message as a toast through showToast.
        this.showToast(message, longDuration);
    }

    @Override
    public void setNotice(final String message, final boolean longDuration)
    {
        this.showToast(message, longDuration);
    }

    @Override
    public void setFlag(final String message, final boolean longDuration)
    {
        this.showToast(message, longDuration);
    }

    @Override
    public void showError(final Throwable error)
    {
        // The throwable is turned into a message by the app's locale formatter, then shown as a
        // long toast.
        this.showToast(AppSingleton.getInstance().getLocaleFormatter().describeThrowable(error, null), true);
    }

    @Override
    public void finish()
    {
        long now;

        // Debounce: the local now doubles as a flag, set to 1 when the launch is accepted and 0
        // when dropped. After an accepted launch at time t, a call 300,000,000 ns later fails
        // because t+300000000 is not greater than t+500000000; a call 600,000,000 ns later passes.
        // A dropped call leaves lastLaunchTime unchanged, so the window counts from the last
        // accepted launch.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Plain launch with no state; the session is taken from the root tag, and nothing
            // comes back as a result.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 null,
                                                                 AboutActivity.class));
        }
    }

    @Override
    public void startPreference(final KeyValueStore state)
    {
        long now;

        // Same half-second debounce as finish, sharing lastLaunchTime with every other launch
        // method.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens ChannelPickerActivity with the root session and the caller's state; there is
            // no result path.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 ChannelPickerActivity.class));
        }
    }

    @Override
    public void showNumber(final KeyValueStore state)
    {
        // Request code 8; the result goes to whichever of fragment or activity started it, and
        // that receiver must match this code. The debounce inside startActivityForResult applies
        // here too.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              DeviceSettingsAddActivity.class),
                                    8);
    }

    @Override
    public void showDialog(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens SettingsActivity2 with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 SettingsActivity2.class));
        }
    }

    @Override
    public void resetPreference(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens LiveActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 LiveActivity.class));
        }
    }

    @Override
    public void refresh()
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens TrackWidgetTrapsActivity with the session and no state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 null,
                                                                 TrackWidgetTrapsActivity.class));
        }
    }

    @Override
    public void showPreference(final KeyValueStore state)
    {
        // Request code 4 for LiveEditGaugeActivity; the result comes back to the fragment or
        // activity that launched it.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              LiveEditGaugeActivity.class),
                                    4);
    }

    @Override
    public void startPreferenceForResult(final KeyValueStore state,
                                         final int requestCode)
    {
        // The only result launch whose request code is chosen by the caller; the same code must be
        // matched where the result is handled.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              TrackListActivity.class),
                                    requestCode);
    }

    @Override
    public void showTime(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens the session list screen from the ui.sessionlist package, passing session and
            // state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 com.valrinia.app.ui.sessionlist.SessionListActivity.class));
        }
    }

    @Override
    public void hideDialog(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens SessionActivity2 with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 SessionActivity2.class));
        }
    }

    @Override
    public void openEditor(final KeyValueStore state)
    {
        // Request code 7 for SelectLapActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              SelectLapActivity.class),
                                    7);
    }

    @Override
    public void showSummary(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens AnalysisActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 AnalysisActivity.class));
        }
    }

    @Override
    public void applyPreference(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens SessionVideoActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 SessionVideoActivity.class));
        }
    }

    @Override
    public void addPreference(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens ExportConfigActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 ExportConfigActivity.class));
        }
    }

    @Override
    public void showText(final KeyValueStore state)
    {
        // Request code 3 for EditOverlayActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              EditOverlayActivity.class),
                                    3);
    }

    @Override
    public void openDetails(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens ExportQueueActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 ExportQueueActivity.class));
        }
    }

    @Override
    public void importFile(final File file,
                           final String type)
    {
        try
        {
            final Uri uri;
            // From API 21 the file is exposed through the FileProvider with authority packageName
            // + ".files"; older versions use a direct file URI.
            if (Build.VERSION.SDK_INT >= 21)
            {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths, and that exception is not caught here.
                uri = androidx.core.content.FileProvider.getUriForFile(this.context,
                                             this.context.getApplicationContext().getPackageName() + ".files",
                                             file);
            }
            else
            {
                uri = Uri.fromFile(file);
            }
            final Intent intent;
            (intent = new Intent(Intent.ACTION_VIEW, uri)).setDataAndType(uri, type);
            // The read grant lets the receiving app open the content URI; setFlags replaces any
            // flags the intent had.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app handles the type, the catch below drops the request with no message;
            // this call is not debounced.
            this.context.startActivity(intent);
        }
        catch (final ActivityNotFoundException ignored)
        {
        }
    }

    @Override
    public void shareFile(final String title,
                          final String mimeType,
                          final File file,
                          final String type,
                          final String messages)
    {
        final Uri fileUri;
        // Same URI choice as importFile: FileProvider from API 21, a file URI before.
        if (Build.VERSION.SDK_INT >= 21)
        {
            fileUri = androidx.core.content.FileProvider.getUriForFile(this.context,
                                             this.context.getApplicationContext().getPackageName() + ".files",
                                             file);
        }
        else
        {
            fileUri = Uri.fromFile(file);
        }
        final String subject;
        subject = file.getName();
        // Below API 28 the share targets are built by ShareIntents from all the arguments; from 28
        // on, a single ACTION_SEND chooser carries only the stream URI and the MIME type.
        if (Build.VERSION.SDK_INT < 28)
        {
            final Intent intent;
            (intent = new Intent()).setAction(Intent.ACTION_SEND);
            final List<Intent> list;

            // A null list means nothing is shared. A non-null list must hold at least one intent,
            // because its first element is removed to become the chooser's main target.
            if ((list = ShareIntents.buildTargets(this.context, intent, title, mimeType, fileUri, subject, type, messages)) != null)
            {
                final Intent intent2;
                (intent2 = Intent.createChooser(list.remove(0), this.context.getString(R.string.share_out_to))).putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        list.toArray(new Parcelable[list.size()]));
                // The read grant is set on the chooser intent so the picked target can read the
                // file URI.
                intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.context.startActivity(intent2);
            }
        }
        else
        {
            final Intent intent;
            (intent = new Intent()).setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType(mimeType);
            final Intent intent2;
            (intent2 = Intent.createChooser(intent, this.context.getString(R.string.share_out_to))).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.context.startActivity(intent2);
        }
    }

    @Override
    public void validatePreference(final KeyValueStore state)
    {
        // Request code 6 for TrackEditorActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              TrackEditorActivity.class),
                                    6);
    }

    @Override
    public void clearErrors()
    {
        // Hands off to UpgradeActivity.start with the host activity; this launch is not debounced.
        UpgradeActivity.start(this.activity);
    }

    @Override
    public void reloadPreference(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens AuthActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 AuthActivity.class));
        }
    }

    @Override
    public void commitPreference(final KeyValueStore state)
    {
        // Request code 2 for AuthResetActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              AuthResetActivity.class),
                                    2);
    }

    @Override
    public void showFile(final KeyValueStore state)
    {
        // Request code 10 for SessionVideoRenameActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              SessionVideoRenameActivity.class),
                                    10);
    }

    @Override
    public void showPassword(final KeyValueStore state)
    {
        // Request code 11 for SessionVideoLinkActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              SessionVideoLinkActivity.class),
                                    11);
    }

    @Override
    public void showSwitch(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens SettingsActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 SettingsActivity.class));
        }
    }

    @Override
    public void showList(final KeyValueStore state)
    {
        // Request code 12 for ChannelEditorActivity.
        this.startActivityForResult(BaseActivity.createIntent(this.context,
                                                              this.getSession(),
                                                              state,
                                                              ChannelEditorActivity.class),
                                    12);
    }

    @Override
    public void showColor(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens ImportActivity from the ui.importing package with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 ImportActivity.class));
        }
    }

    @Override
    public void openMap(final KeyValueStore state)
    {
        long now;

        // Debounced like the other plain launches.
        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Opens BackupActivity with session and state.
            this.context.startActivity(BaseActivity.createIntent(this.context,
                                                                 this.getSession(),
                                                                 state,
                                                                 BackupActivity.class));
        }
    }

    @Override
    public void saveAs(final KeyValueStore state)
    {
        // Request code 13; the intent is built by PickFileActivity.createIntent rather than
        // BaseActivity's.
        this.startActivityForResult(PickFileActivity.createIntent(this.context,
                                                                  this.getSession(),
                                                                  state,
                                                                  PickFileActivity.class),
                                    13);
    }

    @Override
    public void openPreference(final KeyValueStore state)
    {
        final android.app.FragmentManager fragments;
        // A fragment tag uses its fragment's manager, so the dialog sits beside that fragment; a
        // root tag uses the activity's manager.
        if (this.fragment != null)
        {
            fragments = this.fragment.getFragmentManager();
        }
        else
        {
            fragments = this.activity.getFragmentManager();
        }
        android.app.DialogFragment dialog;
        // An earlier dialog under the same tag is dismissed first, so only one edit-string dialog
        // is open. The lookup is cast to EditStringDialogFragment, so that tag must only ever hold
        // that type.
        if ((dialog = (EditStringDialogFragment)fragments.findFragmentByTag("fragmentEditString")) != null)
        {
            dialog.dismiss();
        }
        dialog = new EditStringDialogFragment();
        final Bundle bundle = new Bundle();
        // requestId 9 travels in the arguments so the dialog's result can be told apart from the
        // other dialogs (14, 15, 16).
        bundle.putInt("requestId", 9);
        if (state != null)
        {
            // The state must be a SavedStates.CoState, or the cast throws. A null state leaves
            // coState out of the arguments.
            bundle.putBundle("coState", ((SavedStates.CoState)state).bundle);
        }
        dialog.setArguments(bundle);
        // This dialog path does not go through the launch debounce, so repeated calls replace the
        // dialog instead of being dropped.
        dialog.show(fragments, "fragmentEditString");
    }

    @Override
    public void showHelp(final KeyValueStore state)
    {
        final android.app.FragmentManager fragments;
        // Same manager choice as openPreference.
        if (this.fragment != null)
        {
            fragments = this.fragment.getFragmentManager();
        }
        else
        {
            fragments = this.activity.getFragmentManager();
        }
        android.app.DialogFragment dialog;
        // Replaces any open multi-channel picker; the cast requires the tag to hold a
        // MultiChannelFragment.
        if ((dialog = (MultiChannelFragment)fragments.findFragmentByTag("fragmentSelectMultipleChannels")) != null)
        {
            dialog.dismiss();
        }
        dialog = new MultiChannelFragment();
        final Bundle bundle = new Bundle();
        // requestId 14 identifies this picker's result.
        bundle.putInt("requestId", 14);
        if (state != null)
        {
            // A non-null state must be a SavedStates.CoState, or the cast throws.
            bundle.putBundle("coState", ((SavedStates.CoState)state).bundle);
        }
        dialog.setArguments(bundle);
        dialog.show(fragments, "fragmentSelectMultipleChannels");
    }

    @Override
    public void showTrack(final KeyValueStore state)
    {
        final android.app.FragmentManager fragments;
        // Same manager choice as openPreference.
        if (this.fragment != null)
        {
            fragments = this.fragment.getFragmentManager();
        }
        else
        {
            fragments = this.activity.getFragmentManager();
        }
        android.app.DialogFragment dialog;
        // Replaces any open single-channel picker under its tag.
        if ((dialog = (SingleChannelFragment)fragments.findFragmentByTag("fragmentSelectSingleChannel")) != null)
        {
            dialog.dismiss();
        }
        dialog = new SingleChannelFragment();
        final Bundle bundle = new Bundle();
        // requestId 15 identifies this picker's result.
        bundle.putInt("requestId", 15);
        if (state != null)
        {
            bundle.putBundle("coState", ((SavedStates.CoState)state).bundle);
        }
        dialog.setArguments(bundle);
        dialog.show(fragments, "fragmentSelectSingleChannel");
    }

    @Override
    public void removePreference(final KeyValueStore state)
    {
        final android.app.FragmentManager fragments;
        // Same manager choice as openPreference.
        if (this.fragment != null)
        {
            fragments = this.fragment.getFragmentManager();
        }
        else
        {
            fragments = this.activity.getFragmentManager();
        }
        android.app.DialogFragment dialog;
        // Replaces any open vehicle profile info dialog under its tag.
        if ((dialog = (VehicleProfileInfoDialog)fragments.findFragmentByTag("fragmentVehicleProfileInfo")) != null)
        {
            dialog.dismiss();
        }
        dialog = new VehicleProfileInfoDialog();
        final Bundle bundle = new Bundle();
        // requestId 16 identifies this dialog's result.
        bundle.putInt("requestId", 16);
        if (state != null)
        {
            bundle.putBundle("coState", ((SavedStates.CoState)state).bundle);
        }
        dialog.setArguments(bundle);
        dialog.show(fragments, "fragmentVehicleProfileInfo");
    }

    @Override
    public void showInfo(final KeyValueStore state)
    {
        final android.app.FragmentManager fragments;
        // Same manager choice as the other dialog methods.
        if (this.fragment != null)
        {
            fragments = this.fragment.getFragmentManager();
        }
        else
        {
            fragments = this.activity.getFragmentManager();
        }
        // No requestId is set here, and any existing fragment under the same tag is not dismissed
        // first.
        final Bundle bundle = new Bundle();
        if (state != null)
        {
            bundle.putBundle("coState", ((SavedStates.CoState)state).bundle);
        }
        final ShareOutFragment dialog = new ShareOutFragment();
        dialog.setArguments(bundle);
        // The fragment is added by transaction with no container view rather than through show().
        fragments.beginTransaction().add(dialog, "fragmentShareOut").commit();
    }

    @Override
    public void setLocation(final double lat,
                            final double lon)
    {
        try
        {
            final Intent intent;
            (intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                                                                             "google.navigation:q=%f,%f",
                                                                             lat / 6000000.0D,
                                                                             lon / 6000000.0D)))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
        catch (final ActivityNotFoundException ignored)
        {
            // Unlike importFile and openUrl, a missing handler here is reported to the user with a
            // short toast.
            this.showToast(this.context.getString(R.string.navigation_app_not_found), false);
        }
    }

    @Override
    public void openUrl(final String url)
    {
        try
        {
            // Uri.parse accepts any string; a malformed URL only fails later, if no app handles
            // it.
            final Uri uri = Uri.parse(url);

            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With no handling app, the catch drops the request silently.
            this.context.startActivity(intent);
        }
        catch (final ActivityNotFoundException ignored)
        {
        }
    }

    @Override
    public void dismiss2()
    {
        // Opens the system location settings; ActivityNotFoundException is not caught here.
        this.context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void setDirty(final boolean dirty)
    {
        // The flag is set on the host activity's window, so it holds for the whole screen even
        // when called from a fragment tag.
        if (dirty)
        {
            // The keepScreenOn check makes repeated true calls no-ops, and a false call when the
            // flag was never added does nothing.
            if (!this.keepScreenOn)
            {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                this.keepScreenOn = true;
            }
        }
        else if (this.keepScreenOn)
        {
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            this.keepScreenOn = false;
        }
    }

    @Override
    public void save(final KeyValueStore state)
    {
        // A CoDialogFragment receives the state in its pendingResult field and the activity result
        // is left alone.
        if (this.fragment instanceof CoDialogFragment)
        {
            ((CoDialogFragment)this.fragment).pendingResult = state;
        }
        else
        {
            final Bundle bundle;
            bundle = new Bundle();
            // A null state yields an empty result bundle, which is still delivered as RESULT_OK.
            if (state != null)
            {
                bundle.putBundle("coState", ((SavedStates.CoState)state).bundle);
            }
            final Intent intent;
            (intent = new Intent()).putExtras(bundle);
            // setResult only records the result; it is delivered when the activity finishes, for
            // example through close.
            this.activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public int getPreferenceCount()
    {
        // Returns whatever DisplayUtil.Initializer.getOrientation reports for this context.
        return DisplayUtil.Initializer.getOrientation(this.context);
    }

    @Override
    public void askConfirm(final String title,
                           final String text,
                           final Callback done)
    {
        // A confirm is a rename prompt with no reject callback, so No and cancel just close the
        // dialog.
        this.askRename(title, text, done, null);
    }

    @Override
    public void askRename(final String title,
                          final String text,
                          final Callback accept,
                          final Callback reject)
    {
        // Dismissing the tracked dialog first keeps one alert on screen; its reference is then
        // overwritten below.
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(title).setMessage(text).setCancelable(true);
        final TypedValue value = new TypedValue();
        // Resolves the theme's alert icon attribute so the icon matches the current theme.
        this.context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
        this.dialog = builder.setIcon(value.resourceId)
                                            .setPositiveButton(this.context.getString(R.string.alert_yes_button),
                                                               new DialogInterface.OnClickListener()
                                                               {
                                                                   @Override
                                                                   public void onClick(final DialogInterface dialog,
                                                                                       final int id)
                                                                   {
                                                                       if (accept != null)
                                                                       {
                                                                           accept.run2();
                                                                       }
                                                                   }
                                                               })
                                            .setNegativeButton(this.context.getString(R.string.alert_no_button),
                                                               new DialogInterface.OnClickListener()
                                                               {
                                                                   @Override
                                                                   public void onClick(final DialogInterface dialog,
                                                                                       final int id)
                                                                   {
                                                                       // The reject callback runs both for No and, below,
                                                                       // for back or outside-touch cancel, so callers
                                                                       // cannot tell these apart.
                                                                       if (reject != null)
                                                                       {
                                                                           reject.run2();
                                                                       }
                                                                   }
                                                               })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(final DialogInterface dialog)
                                                {
                                                    if (reject != null)
                                                    {
                                                        reject.run2();
                                                    }
                                                }
                                            })
                                            .create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    @Override
    public void askAction(final String message,
                          final Callback positive,
                          final Callback negative)
    {
        // Passes a null cancel callback, so cancelling does nothing beyond closing the dialog.
        this.askTriple(message, positive, negative, null);
    }

    @Override
    public void askTriple(final String message,
                          final Callback ok,
                          final Callback purchase,
                          final Callback cancel)
    {
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
        // The title is always the trial-start string; only the message varies.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(this.context.getString(R.string.alert_session_start_trial_title))
                .setMessage(message).setCancelable(true);
        final TypedValue value = new TypedValue();
        this.context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
        this.dialog = builder.setIcon(value.resourceId)
                .setPositiveButton(this.context.getString(R.string.alert_ok_button),
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(final DialogInterface dialog,
                                                           final int id)
                                       {
                                           if (ok != null)
                                           {
                                               ok.run2();
                                           }
                                       }
                                   })
                .setNeutralButton(this.context.getString(R.string.alert_purchase_button),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(final DialogInterface dialog,
                                                          final int id)
                                      {
                                          if (purchase != null)
                                          {
                                              purchase.run2();
                                          }
                                      }
                                  })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (cancel != null)
                        {
                            cancel.run2();
                        }
                    }
                })
                .create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    @Override
    public void askChoice(final String title,
                          final String text,
                          final Callback done)
    {
        // A null canceled callback makes the dialog non-cancelable, so only the OK button closes
        // it.
        this.askChoiceWithCancel(title, text, done, null);
    }

    @Override
    public void askChoiceWithCancel(final String title,
                                    final String text,
                                    final Callback done,
                                    final Callback canceled)
    {
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
        // Cancelability follows whether a cancel callback exists: with one, back and outside
        // touches close the dialog and run it; without one, they are ignored.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(title).setMessage(text).setCancelable(canceled != null);
        final TypedValue value = new TypedValue();
        this.context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
        this.dialog = builder.setIcon(value.resourceId)
                                            .setNeutralButton(this.context.getString(R.string.alert_ok_button),
                                                              new DialogInterface.OnClickListener()
                                                              {
                                                                  @Override
                                                                  public void onClick(final DialogInterface dialog,
                                                                                      final int id)
                                                                  {
                                                                      if (done != null)
                                                                      {
                                                                          done.run2();
                                                                      }
                                                                  }
                                                              })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(final DialogInterface dialog)
                                                {
                                                    if (canceled != null)
                                                    {
                                                        canceled.run2();
                                                    }
                                                }
                                            })
                                            .create();
        this.dialog.setCanceledOnTouchOutside(canceled != null);
        this.dialog.show();
    }

    @Override
    public void askConfirmWithCancel(final String title,
                         final String text,
                         final Callback retry,
                         final Callback ignore)
    {
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
        // Back and outside touches are blocked, so the user must pick Retry or Cancel.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(title).setMessage(text).setCancelable(false);
        final TypedValue value = new TypedValue();
        this.context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
        this.dialog = builder.setIcon(value.resourceId)
                .setNeutralButton(this.context.getString(R.string.alert_retry_button), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int id)
                    {
                        if (retry != null)
                        {
                            retry.run2();
                        }
                    }
                })
                .setNegativeButton(this.context.getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int id)
                    {
                        if (ignore != null)
                        {
                            ignore.run2();
                        }
                    }
                })
                .create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    @Override
    public void notifyChanged()
    {
        if (this.dialog != null)
        {
            // Clearing the reference after dismissal means the next ask method finds nothing to
            // dismiss.
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * A tag whose fragment is not a android.app.DialogFragment finishes the host activity. That includes a
     * plain fragment.
     */
    @Override
    public void close()
    {
        if (this.fragment instanceof android.app.DialogFragment)
        {
            ((android.app.DialogFragment)this.fragment).dismiss();
        }
        else
        {
            this.activity.finish();
        }
    }

    @Override
    public boolean canSave()
    {
        // Reports whether the host activity is finishing, regardless of any fragment.
        return this.activity.isFinishing();
    }

    // Ignores a launch that comes within half a second of the previous one.
    private void startActivityForResult(final Intent intent,
                                        final int requestCode)
    {
        long now;

        if ((now = System.nanoTime()) > (this.lastLaunchTime + 500000000L))
        {
            this.lastLaunchTime = now;
            now = 1L;
        }
        else
        {
            now = 0L;
        }
        if (now != 0L)
        {
            // Launching through the fragment makes the result arrive in that fragment's
            // onActivityResult; without a fragment, the activity receives it.
            if (this.fragment != null)
            {
                this.fragment.startActivityForResult(intent, requestCode);
            }
            else
            {
                this.activity.startActivityForResult(intent, requestCode);
            }
        }
    }
}
