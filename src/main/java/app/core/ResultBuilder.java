/*
 * An Api.Client that can also connect, sign in through an accessor, release, and take a sign-in
 * callback.
 */
package app.core;

public interface ResultBuilder extends Api.Client {

    void connect();

    void signIn(AccountAccessor accessor, boolean enabled);

    void release();

    void setCallback(SignInCallbackStub signInCallback);
}
