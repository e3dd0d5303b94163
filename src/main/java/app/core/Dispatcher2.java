/*
 * Runs an expression builder and returns a value of the builder's type parameter.
 */
package app.core;

public interface Dispatcher2 extends ApiInterface {

    <T> T execute(ExprBuilder<T> builder);

}
