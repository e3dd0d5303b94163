package app.core;

/**
 * Interface for writing log output at a settable level.
 */
@Deprecated
public interface LegacyLogger {

  /**
   * Sets the level at which log output is written.
   *
   * @param logLevel the log level
   */
  @Deprecated
  public void setLogLevel(int logLevel);

  /**
   * Returns the level at which log output is written.
   *
   * @return the log level
   */
  @Deprecated
  public int getLogLevel();

  /**
   * Logs a "warning" message.
   *
   * @param message the message
   */
  @Deprecated
  public void logWarning(String message);

  /**
   * Logs an "information" message.
   *
   * @param message the message
   */
  @Deprecated
  public void logInfo(String message);

  /**
   * Logs a "debug" message.
   *
   * @param message the message
   */
  @Deprecated
  public void logDebug(String message);
}
