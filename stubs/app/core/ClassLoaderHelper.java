package app.core;

import app.core.hidden.LicenceState;
import app.core.hidden.MapperHolder;
import app.core.hidden.SessionStateDelegate;
import app.core.hidden.StartEventKind;
import app.core.hidden.StartEventPage;
import app.core.hidden.StatusReporter;

/**
 * Stand-in for the hidden-class resolver. The app resolves some of its own classes through encoded
 * keys whose classes are not in the source. This stand-in decodes nothing: it answers each key that
 * the code passes with a plain stand-in class from app.core.hidden that holds only the members the
 * call sites name. A key it does not know fails as a missing class would.
 *
 * Keys answered: (12,3) and (186,3) the licence state (trial, unpaid); (15,3) the session state
 * delegate; (137,4) the mapper holder; (209,4) the start event page; (268,7) the start event
 * kinds; (8,4) the status reporter.
 */
public final class ClassLoaderHelper {

    private ClassLoaderHelper() {
    }

    public static Object loadClass(int index, int length, char key) throws ClassNotFoundException {
        switch (index) {
            case 8:
                return StatusReporter.class;
            case 12:
            case 186:
                return LicenceState.class;
            case 15:
                return SessionStateDelegate.class;
            case 137:
                return MapperHolder.class;
            case 209:
                return StartEventPage.class;
            case 268:
                return StartEventKind.class;
            default:
                throw new ClassNotFoundException("hidden class " + index);
        }
    }

    public static Object callReflective(int index, int length, char key) throws ClassNotFoundException {
        return loadClass(index, length, key);
    }
}
