package unnamed;

/**
 * Exception thrown when the notification configuration cannot be loaded.
 */
public final class ConfigException extends Exception {
  /**
   * The loader uses -5460 for a missing or invalid setting and -5457 for a null context.
   */
  private int code;

  /**
   * Creates the exception with a reason code.
   *
   * @param code reason code indicating the problem
   */
  public ConfigException(int code) {
    this(code, null);
  }

  /**
   * Convenience constructor.
   *
   * @param code reason code indicating the problem
   * @param cause    Throwable wrapped by this Exception
   */
  public ConfigException(int code, Throwable cause) {
    super(cause);
    this.code = code;
  }

  /**
   * Get the reason code of the exception.
   *
   * @return the reason code of the exception.
   */
  public final int getCode() {
    return this.code;
  }
}
