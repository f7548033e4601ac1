package cn.com.seltevo.wias.protocol;

import java.io.IOException;

/**
 application would use this interface to send stanza element.

 */
public interface XMLOutputStream {

  /**
   write the stanza to underlay stream.

   @param element the stanza to be sent.
   @exception IOException if stream already closed.
   */
  void write(XMLStreamElement element) throws IOException;

  /**
   flush the stream.

   @exception IOException if stream already closed.
   */
  void flush() throws IOException;

  /**
   close the stream, implementation would not throws exception when this method invoked more than once.

   @exception IOException if failed to close stream.
   */
  void close() throws IOException;
}
