package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.core.SessionsTest.MONZA;
import static app.core.SessionsTest.idle;
import static app.core.SessionsTest.open;
import static app.core.SessionsTest.openRow;
import static app.core.SessionsTest.session;
import static app.core.SessionsTest.sessionList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The analysis of a session, opened from the session screen. Its graph and map data come
 * from the native session store, which is absent, so the panes have no series to draw.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionAnalysisTest {

    @Before
    public void storage() throws Exception {
        new SessionsTest().storage();
    }

    /** The analysis screen as the session screen's route circle opens it. */
    static ActivityController<Activity> analysis() throws Exception {
        Activity screen = openRow(sessionList().get(), 0).get();
        Thread.sleep(510);
        screen.findViewById(R.id.route_circle).performClick();
        return open(screen);
    }

    static AnalysisPresenter presenterOf(Activity analysis) {
        return (AnalysisPresenter) ((AnalysisActivity) analysis).presenter;
    }

    static void click(Activity analysis, int panel, int button) {
        analysis.findViewById(panel).findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theAnalysisOpensFromTheSessionScreenWithItsGraphAndMapPanes() throws Exception {
        session("s", MONZA + ",\"title\":\"S\",\"timeCreated\":1699963200000");
        Activity analysis = analysis().get();
        AnalysisPresenter presenter = presenterOf(analysis);
        assertTrue(presenter.chart.feed.session.directory.endsWith("s/"));
        assertEquals(ChartMode.Route, presenter.chartMode);
        GraphFragment graph = (GraphFragment) analysis.getFragmentManager().findFragmentById(R.id.graph_container);
        // a new controller replaces the graph's layer views instead of adding to them
        GraphView graphView = (GraphView) graph.getView();
        graphView.setController((GraphPresenter) graph.presenter);
        assertEquals(((GraphPresenter) graph.presenter).overlays.size(), graphView.getChildCount());
        assertTrue(analysis.getFragmentManager().findFragmentById(R.id.map_container) instanceof MapTypeHandler);
        // without videos there is no video pane
        assertEquals(2, presenter.visibleTypes.size());
        assertNull(analysis.getFragmentManager().findFragmentById(R.id.video_container));
    }

    @Test
    public void aPaneClosesWithItsCloseButtonAndComesBackFromTheOthersButton() throws Exception {
        session("s", "\"title\":\"S\",\"timeCreated\":1699963200000");
        Activity analysis = analysis().get();
        AnalysisPresenter presenter = presenterOf(analysis);
        click(analysis, R.id.map_controls, R.id.close_button);
        assertFalse(presenter.isVisible(AnalysisPresenter.GraphType.Map));
        assertEquals(View.GONE, analysis.findViewById(R.id.map_layout).getVisibility());
        assertNull(analysis.getFragmentManager().findFragmentById(R.id.map_container));
        // the last pane stays
        click(analysis, R.id.graph_controls, R.id.close_button);
        assertTrue(presenter.isVisible(AnalysisPresenter.GraphType.Graph));
        click(analysis, R.id.graph_controls, R.id.open_map_button);
        assertTrue(presenter.isVisible(AnalysisPresenter.GraphType.Map));
        assertTrue(analysis.getFragmentManager().findFragmentById(R.id.map_container) instanceof MapTypeHandler);
        assertEquals(View.VISIBLE, analysis.findViewById(R.id.map_layout).getVisibility());
    }

    @Test
    public void theAxisChoiceIsKeptForTheNextAnalysisAndTheSettingsPanelOpensAndCloses() throws Exception {
        session("s", "\"title\":\"S\",\"timeCreated\":1699963200000");
        ActivityController<Activity> first = analysis();
        Activity analysis = first.get();
        assertEquals(20, presenterOf(analysis).chart.axis); // along time
        // the two axis entries have their titles in the hidden text table; the one offered is distance
        Menu menu = AppStart.optionsMenu(analysis);
        assertEquals("Analyze settings", menu.getItem(menu.size() - 1).getTitle().toString());
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, presenterOf(analysis).chart.axis);
        ((MenuBuilder) menu).performItemAction(menu.getItem(menu.size() - 1), 0);
        idle();
        assertTrue(analysis.getFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, analysis.findViewById(R.id.tap_outside).getVisibility());
        analysis.onBackPressed();
        idle();
        assertNull(analysis.getFragmentManager().findFragmentById(R.id.settings_container));
        assertFalse(analysis.isFinishing());
        first.pause().stop().destroy();
        assertEquals(2, presenterOf(analysis().get()).chart.axis);
    }
}
