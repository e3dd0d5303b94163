/*
 * A placeholder preference whose only real state is an identifier; the value getters return fixed
 * defaults and the setters discard their input.
 */
package app.core;

public class IdentifiedStub implements Preference {
    private static int nextId = 0;
    private final String instanceId;

    public IdentifiedStub() {
        // Ids come from one counter shared by all instances, so the first object gets "0", the
        // next "1", and so on.
        instanceId = Integer.toString(nextId++);
    }

    @Override
    public final String getId() {
        return instanceId;
    }

    @Override
    public int getInt() {
        return 0;
    }

    @Override
    public void setInt(int value) {
    }

    @Override
    public String getString() {
        return null;
    }

    @Override
    public void setString(String value) {
    }

    @Override
    public final boolean getBoolean() {
        return false;
    }

    @Override
    public final void setBoolean(boolean value) {
    }
}
