package de.dorlevex.soap.client;

/**
 * SOAP Exception
 */
public class SOAPException extends Exception {
  
  /** Serial version UID */
  private static final long serialVersionUID = 22l;
  
  /** Root cause */
  private Throwable _nested;

  /** 
   * SOAPException
   * @param message Exception message
   * @param e Root cause
   */
  public SOAPException(String message, Throwable e) {
    super(message, e);
    // The cause is kept both here and as the standard cause.
    _nested = e;
  }

  /** 
   * SOAPException
   * @param message Exception message
   */
  public SOAPException(String message) {
    // getNested returns null for exceptions built this way.
    super(message);
  }

  /** 
   * Constructor
   * @param e Root cause
   */
  public SOAPException(Throwable e) {
    // The message is taken from e, so e must not be null. Only getNested exposes the cause here,
    // because super gets the message alone.
    super(e.getMessage());
    _nested = e;
  }
  
  /**
   * Return nested cause
   * @return Nested throwable
   */
  public Throwable getNested() {
    return _nested;
  }
}
