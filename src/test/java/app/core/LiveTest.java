package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The live area: the start of a live session from the main screen, the recording's foreground
 * service, the gauge editor and the phone's location source.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSessionStartedFromTheStartButtonWithoutDistanceIsDroppedOnStop() throws Exception {
        ExportImportTest.prepareStorage();
        Activity main = AppStart.launch();
        Thread.sleep(510);
        main.findViewById(R.id.main_start_button).performClick();
        idle();
        Activity live = AppStart.next(main);
        assertTrue(live instanceof LiveActivity);
        SessionManager sessions = AppSingleton.getInstance().getFileHelper().helper;
        RecordingSession recording = sessions.activeSession;
        File dir = new File(recording.session.directory);
        assertTrue(dir.isDirectory());
        assertFalse(live.isFinishing());
        assertTrue(sessions.entryByPath.containsKey(recording.session.directory));

        // no device gave a position: back stops the recording, and the empty session goes
        live.onBackPressed();
        idle();
        assertTrue(live.isFinishing());
        assertNull(sessions.activeSession);
        // its files go with its entry (TrackSession.close empties the directory and keeps it)
        assertEquals(0, dir.list().length);
        assertFalse(sessions.entryByPath.containsKey(recording.session.directory));
        assertFalse(AppSingleton.getInstance().getAppState().accepts(TaskHandler.TaskType.Recording));
    }

    @Test
    public void theRecordingServiceNotifiesAndBringsTheLiveScreenBackUntilItIsCancelled() throws Exception {
        AppSingleton appContext = AppSingleton.getInstance();
        Activity main = AppStart.launch();
        TaskHandler tasks = appContext.getAppState();
        // what the live presenter does when its recording starts
        tasks.execute(((BaseActivity) main).session, Environment2.create(appContext, 90), TaskHandler.TaskType.Recording);
        tasks.execute(((BaseActivity) main).session, Environment2.create(appContext, 0), TaskHandler.TaskType.Recording);
        idle();
        assertTrue(tasks.accepts(TaskHandler.TaskType.Recording));
        assertFalse(tasks.accepts(TaskHandler.TaskType.Exporting));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Notification notification = shadowOf(AppStart.service).getLastForegroundNotification();
        assertEquals("Valrinia: recording a session", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LiveActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(90, back.getBundleExtra("coState").getInt("orientation"));

        // the main screen, started while a recording runs, opens the live screen again
        Activity again = AppStart.launch();
        assertEquals(LiveActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        tasks.cancel(TaskHandler.TaskType.Recording);
        tasks.cancel(TaskHandler.TaskType.Recording);
        idle();
        assertFalse(tasks.accepts(TaskHandler.TaskType.Recording));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(AppStart.service).isForegroundStopped());
        Activity after = AppStart.launch();
        assertNull(shadowOf(after).getNextStartedActivity());
    }

    private KeyValueStore gaugeArgs(boolean withChannels) {
        AppSingleton appContext = AppSingleton.getInstance();
        BaseMapper mapper = appContext.getFileHelper().createResult();
        DeviceInfo gps = new DeviceInfo(3, 0, 1, 0);
        // the arguments that a live page's gauge menu hands to the editor
        KeyValueStore args = appContext.createEmptyBundleHolder();
        args.putInt("viewId", 2);
        args.putBoolean("isAnalog", true);
        args.putInt("color", 1);
        args.putString("currentChannelSelector", mapper.toJson(new DeviceChannel(gps, 4), DeviceChannel.class));
        args.putInt("currentType", 1);
        args.putString("deviceSelectors", mapper.toJson(new DeviceList(Arrays.asList(gps)), DeviceList.class));
        if (withChannels) {
            args.putString("channelSelectors", mapper.toJson(new ChannelSelectorList(
                    Arrays.asList(new DeviceChannel(gps, 4), new DeviceChannel(gps, 5))), ChannelSelectorList.class));
        }
        args.putBoolean("hasTimers", true);
        args.putBoolean("hasGauges", true);
        args.putBoolean("hasStyles", true);
        return args;
    }

    private Activity openGaugeEditor(KeyValueStore args) {
        Intent intent = BaseActivity.createIntent(app, null, args, LiveEditGaugeActivity.class);
        Activity editor = Robolectric.buildActivity(LiveEditGaugeActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static boolean checked(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checked_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theGaugeEditorKeepsOneChoiceAcrossTimerModesAndChannelsAndReturnsIt() {
        Activity editor = openGaugeEditor(gaugeArgs(true));
        RecyclerView list = editor.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // timers: title and five modes; the device's title and its two channels; style: title, analog, colour
        assertEquals(12, list.getAdapter().getItemCount());
        List<Boolean> marks = new ArrayList<>();
        for (int i : new int[]{1, 2, 3, 4, 5, 7, 8}) {
            marks.add(checked(list, i));
        }
        // the current channel (4) is the one chosen
        assertEquals(Arrays.asList(false, false, false, false, false, true, false), marks);
        // choosing the first timer mode drops the channel
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.launch_button).performClick();
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 7));
        editor.findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bundle result = shadowOf(editor).getResultIntent().getBundleExtra("coState");
        assertEquals(2, result.getInt("viewId"));
        assertEquals(2, result.getInt("currentType"));
        assertEquals(1, result.getInt("currentTimerMode"));
        assertTrue(result.getBoolean("isAnalog"));
        assertEquals(1, result.getInt("color"));

        // without a channel list there is nothing to edit: the screen closes
        assertTrue(openGaugeEditor(gaugeArgs(false)).isFinishing());
    }

    private static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void thePhonesLocationSourceFollowsItsListenersAndAnswersSingleFixes() {
        LocationSource source = AppSingleton.getInstance().getSensorHub();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        final List<LocationSource.Fix> fixes = new ArrayList<>();
        LocationSource.Listener listener = new LocationSource.Listener() {
            @Override
            public void onFix(LocationSource.Fix fix) {
                fixes.add(fix);
            }
        };
        // without the location permission no updates are asked for
        source.addListener(listener);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        source.removeListener(listener);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        source.addListener(listener);
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        gps.simulateLocation(at(LocationManager.GPS_PROVIDER, 45.6, 9.28));
        idle();
        assertEquals(1, fixes.size());
        assertTrue(fixes.get(0).valid);
        assertEquals(45.6 * 6e6, fixes.get(0).latitude, 1);
        assertEquals(9.28 * 6e6, fixes.get(0).longitude, 1);
        source.removeListener(listener);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        // a single fix: the network provider is off, so GPS is asked
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final List<Object> answers = new ArrayList<>();
        Task.ResultCallback<LocationSource.Fix> collect = new Task.ResultCallback<LocationSource.Fix>() {
            @Override
            public void onResult(LocationSource.Fix fix, Exception error) {
                answers.add(fix);
            }
        };
        source.getFix().subscribe(collect);
        idle();
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        gps.simulateLocation(at(LocationManager.GPS_PROVIDER, 45.61, 9.29));
        idle();
        assertEquals(1, answers.size());
        assertEquals(45.61 * 6e6, ((LocationSource.Fix) answers.get(0)).latitude, 1);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // within 30 s the same fix is given again without asking the phone
        source.getFix().subscribe(collect);
        idle();
        assertEquals(2, answers.size());
        assertTrue(answers.get(1) == answers.get(0));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }
}
