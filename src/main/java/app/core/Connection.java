package app.core;

/**
 * The parameters with which a camera control connects to its camera (ServerRequest).
 */
public interface Connection {
}
