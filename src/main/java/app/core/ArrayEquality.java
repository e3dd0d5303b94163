/*
 * Holds an array with its exact runtime class and length so equals can test another array for
 * equal contents; reflection boxes primitive elements, so int arrays compare as Integer values.
 */
package app.core;

import java.lang.reflect.Array;

public final class ArrayEquality {
    private Class arrayClass;
    private int length;
    private Object array;

    public ArrayEquality(Class cls, int i, Object obj) {
        this.arrayClass = cls;
        this.length = i;
        this.array = obj;
    }

    // Element-wise comparison against the wrapped array
    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            // The other object must have exactly the stored class, so an Integer[] never equals a
            // wrapped Object[] even with equal elements.
            if (obj == null || obj.getClass() != this.arrayClass || Array.getLength(obj) != this.length) {
                return false;
            }
            for (int i = 0; i < this.length; i++) {
                Object obj2 = Array.get(this.array, i);
                Object obj3 = Array.get(obj, i);
                // Two nulls match through the reference test; nested arrays match only when they
                // are the same object, since arrays keep identity equals.
                if (obj2 != obj3 && (obj2 == null || !obj2.equals(obj3))) {
                    return false;
                }
            }
        }
        return true;
    }
}
