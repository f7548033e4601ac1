package cn.com.seltevo.wias.protocol;

/**
 a runtime exception thrown when no attribute exist in stream element.

 */
public class XMLStreamNoSuchAttributeException extends RuntimeException {

  /**
   * Unchecked, so methods that read attributes need not declare it.
   */
  public XMLStreamNoSuchAttributeException(String message) {
    super(message);
  }
}
