package app.core.hidden;

/**
 * Stand-in for the hidden class that the home call hands its request to (resolver key 8). The call
 * site names its method by a string the source has lost, so this class holds no members.
 */
public final class StatusReporter {
    private StatusReporter() {
    }
}
