/*
 * An element that always serializes as the stream close tag, whichever encoder is given. It
 * carries the same name and namespace as the stream head, and isXMLStreamClose tells the two
 * apart.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;

import java.nio.charset.CharsetEncoder;

/**
 specifies the close tag.

 */
final class XMLStreamClose extends XMLStreamElementImpl {

  protected XMLStreamClose(XMLStreamImpl stream) {
    super(stream, XMLStream.Head, XMLStream.StreamNamespace);
  }

  @Override
  public String getXmlString() {
    return this.getCloseString();
  }

  @Override
  public String getXmlString(CharsetEncoder encoder) {
    return this.getCloseString();
  }

  public String getCloseString(){
      return XMLStream.CloseXmlStream;

  }

  /**
   * Tests the type, not the name, because the head element has the same name and namespace. Null
   * gives false.
   */
  public static boolean isXMLStreamClose(XMLStreamElement element){
      return element != null && (element instanceof XMLStreamClose);
  }
}
