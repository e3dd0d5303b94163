package app.core;

import android.app.FragmentManager;
import android.os.Bundle;

import app.core.hidden.StartEventFragment;

/**
 * Stand-in for the hidden event logger that screens hand their start events to. It adds the
 * headless stand-in fragment that hosts the event's page, under the event's name, unless the screen
 * already has one.
 */
public final class EventLogger {
    private EventLogger() {
    }

    public static void log(FragmentManager fragments, String name, KeyValueStore args) {
        if (fragments.findFragmentByTag(name) != null) {
            return;
        }
        StartEventFragment fragment = new StartEventFragment();
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putBundle("coState", ((SavedStates.CoState) args).bundle);
        }
        fragment.setArguments(arguments);
        fragments.beginTransaction().add(fragment, name).commit();
    }
}
