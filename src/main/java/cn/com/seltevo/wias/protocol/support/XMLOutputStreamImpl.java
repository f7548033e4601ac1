/*
 * Adapts an XMLStreamIo to the XMLOutputStream contract. write logs the element and hands it
 * straight to io, while flush and close only check or set the closed flag. Once closed, write and
 * flush throw IOException. close itself can be called again without error.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLOutputStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamIo;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class XMLOutputStreamImpl implements XMLOutputStream {

  private static final Logger log = LoggerFactory.getLogger(XMLOutputStreamImpl.class);

  private boolean isClosed = false;

  private final XMLStreamIo io;

  XMLOutputStreamImpl(XMLStreamIo io) {
    if (io == null) {
      throw new NullPointerException("XML output stream io can not be null.");
    }

    this.io = io;
  }

  @Override
  public void write(XMLStreamElement element) throws IOException {
    if (this.isClosed) {
      throw new IOException("Output stream already closed.");
    }

    log.debug("sending: " + element);
    // Handed directly to io with no buffering in this class, which is why flush has nothing to do.
    this.io.write(element);
  }

  @Override
  public void flush() throws IOException {
    if (this.isClosed) {
      throw new IOException("Output stream already closed.");
    }

    // nothing to flush, writes go straight to the io.
  }

  /**
   * Only sets the flag, so repeated calls are harmless. The io is not closed by this stream.
   */
  @Override
  public void close() throws IOException {
    this.isClosed = true;
  }
}
