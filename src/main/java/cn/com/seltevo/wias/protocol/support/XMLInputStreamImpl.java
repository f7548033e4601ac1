/*
 * Adapts an XMLStreamIo to the XMLInputStream contract by allowing reads only while a closed flag
 * is unset. close only sets the flag; it does not call io.close().
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLInputStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamIo;

import java.io.IOException;

final class XMLInputStreamImpl implements XMLInputStream {

  private boolean isClosed = false;

  private final XMLStreamIo io;

  XMLInputStreamImpl(XMLStreamIo io) {
    if (io == null) {
      throw new IllegalArgumentException("XML input stream io can not be empty.");
    }
    this.io = io;
  }

  @Override
  public int available() throws IOException {
    if (isClosed) {
      throw new IOException("XML input stream already closed.");
    }

    // Runtime failures from io are rethrown as IOException with the original cause attached,
    // matching the interface's checked contract.
    try {
      return io.available();
    }
    catch (RuntimeException e) {
      throw new IOException(e);
    }
  }

  @Override
  public XMLStreamElement read() throws IOException, InterruptedException {
    if(this.isClosed){
      throw new IOException("Input stream already closed.");
    }

    // Blocks inside io until a stanza arrives. The closed check happens only before this call.
    return this.io.read();
  }

  @Override
  public void close() {
    this.isClosed = true;
  }
}
