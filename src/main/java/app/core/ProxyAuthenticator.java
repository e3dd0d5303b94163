/*
 * Declares a method-free interface whose shared NONE instance has no behaviour of its own.
 */
package app.core;

public interface ProxyAuthenticator {

    ProxyAuthenticator NONE = new ProxyAuthenticator() {
    };
}
