/*
 * Holds a client key result and a Boolean completion holder, exposed through read-only getters.
 */
package app.core;

final class TaskHolder {
    private ClientKey<?> result;
    private ResultHolder2<Boolean> completed;

    public final ClientKey<?> getResult() {
        return result;
    }

    public final ResultHolder2<Boolean> getCompleted() {
        return completed;
    }
}
