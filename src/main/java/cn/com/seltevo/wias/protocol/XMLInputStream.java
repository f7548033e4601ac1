package cn.com.seltevo.wias.protocol;

import java.io.IOException;

/**
 application should use this class to read incoming stanza's.

 */
public interface XMLInputStream {

  /**
   return the number of stanza's available in the stream.

   @return int the number
   @exception IOException if stream already closed.
   */
  int available() throws IOException;

  /**
   read a stanza from the stream, this method may blocked.

   @exception IOException if stream already closed.
   @exception InterruptedException if current thread is interrupted while waiting for incoming stanza.
   @return XMLStreamElement the blocking operation would returns when a stanza received.
   */
  XMLStreamElement read() throws IOException, InterruptedException;

  /**
   implementation would close the stream.  the attemption to read stanza's from the stream will throws exception.
   */
  void close();
}
