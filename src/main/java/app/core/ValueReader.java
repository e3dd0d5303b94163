/*
 * Read-side abstraction over a tree of named fields and array elements that deserializers use to
 * rebuild objects. The bare getters convert the current value; the named methods take a field name
 * and substitute a default, an empty list or null when the field is missing; read and getObject
 * dispatch to a registered deserializer.
 */
package app.core;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface ValueReader {

    public boolean has(String name);
    public boolean isArray();
    public int size();
    public ValueReader getChild(String name);
    public ValueReader getElement(int idx);
    public long getLong();
    public float getFloat();
    public int getInt();
    public boolean getBoolean();
    public String getString();
    public <T extends Enum<T>> T getEnum(Class<T> enumKlass, T defValue);
    public <T> T read(Class<T> klass) throws IOException;

    public String getStringOr(String name, String defValue);
    public Integer getIntOr(String name, Integer defValue);
    public Long getLongOr(String name, Long defValue);
    public Float getFloatOr(String name, Float defValue);
    public Boolean getBooleanOr(String name, Boolean defValue);
    public List<String> getStringList(String name);
    public List<Integer> getIntList(String name, Collection<Integer> defValue);
    public <T> List<T> getList(String name, Class<T> klass) throws IOException;
    public <T> T getObject(String name, Class<T> klass) throws IOException;
}
