package com.dalbetra.ubersvn.pkg;

/**
 * This is a custom Exception that we can use to signal some type of error
 * associated with an update. It is a checked Exception, neccessitating a
 * try/catch when it is thrown.
 */
public class UpdateException extends Exception {

  // serialization version ID
  private static final long serialVersionUID = -8970861058371133150L;

  // ---------------- Constructors ----------------
  /**
   * Constructs an UpdateException, and is a verbose Exception message that
   * should be used as a wrapper for various update-specific Exception
   * situations
   */
  public UpdateException() {
    super();
  }

  /**
   * Constructs an UpdateException, and is a verbose Exception message that
   * should be used as a wrapper for various update-specific Exception
   * situations
   * 
   * @param msg detailed message
   */
  public UpdateException(String msg) {
    super(msg);
  }

  /**
   * Constructs an UpdateException, and is a verbose Exception message that
   * should be used as a wrapper for various update-specific Exception
   * situations
   * 
   * @param throwable the cause
   */
  public UpdateException(Throwable throwable) {
    super(throwable);
  }

  /**
   * Constructs an UpdateException, and is a verbose Exception message that
   * should be used as a wrapper for various update-specific Exception
   * situations
   * 
   * @param msg detailed message
   * @param throwable the cause
   */
  public UpdateException(String msg, Throwable throwable) {
    super(msg, throwable);
  }
}
