/*
 * Reflection helpers that create an instance from a class name and test a class against a name by
 * exact match or by prefix. The tests search its superclass chain and every interface reachable
 * from it.
 */
package app.core;

import java.io.Serializable;

public final class ReflectionHelper implements Serializable {

    public static final ReflectionHelper INSTANCE = new ReflectionHelper();

    protected ReflectionHelper() {
    }

    /**
     * Uses the public no-argument constructor; any Exception or LinkageError, such as an unknown
     * class, gives null.
     */
    public static Object newInstanceOf(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (LinkageError ignored) {
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Compares exact binary names for each class in the chain, starting with clazz itself, and for
     * its interfaces; a null class gives false.
     */
    public final boolean isSubclassOf(Class<?> clazz, String superClassName) {
        while (clazz != null) {
            if (clazz.getName().equals(superClassName) || implementsInterface(clazz, superClassName)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /**
     * Checks the direct interfaces first, then searches each one's superinterfaces depth-first.
     */
    private boolean implementsInterface(Class<?> clazz, String superClassName) {
        for (Class<?> iface : clazz.getInterfaces()) {
            if (iface.getName().equals(superClassName)) {
                return true;
            }
        }
        for (Class<?> iface : clazz.getInterfaces()) {
            if (implementsInterface(iface, superClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first loop skips clazz itself, so a class whose own name has the prefix doesn't match
     * there; the second loop checks the interfaces of clazz and of each superclass.
     */
    public final boolean hasAncestorPrefix(Class<?> clazz, String prefix) {
        Class<?> superClass = clazz.getSuperclass();
        while (superClass != null) {
            if (superClass.getName().startsWith(prefix)) {
                return true;
            }
            superClass = superClass.getSuperclass();
        }
        while (clazz != null) {
            if (hasInterfacePrefix(clazz, prefix)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    private boolean hasInterfacePrefix(Class<?> clazz, String prefix) {
        for (Class<?> iface : clazz.getInterfaces()) {
            if (iface.getName().startsWith(prefix)) {
                return true;
            }
        }
        for (Class<?> iface : clazz.getInterfaces()) {
            if (hasInterfacePrefix(iface, prefix)) {
                return true;
            }
        }
        return false;
    }
}
