/*
 * Base for named fields whose values are Comparable of their own type, passing the name and the
 * type int to FieldBase.
 */
package app.core;

public abstract class NamedComparableValue<T extends Comparable<T>> extends FieldBase<T> {
   protected NamedComparableValue(String name, int type) {
      super(name, type);
   }
}
