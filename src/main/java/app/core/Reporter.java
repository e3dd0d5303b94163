/*
 * Sink for named boolean, text, string and integer values, tied to a Tag-typed connection.
 */
package app.core;

public interface Reporter<T extends Tag> {
   T getConnection();

   void putBoolean(String name, boolean value);

   void putText(String name, String value);

   void putString(String name, String value);

   void putInteger(String name, int value);
}
