package cn.com.seltevo.wias.protocol;

import java.nio.charset.CharsetEncoder;

/**
 describe methods that represent a object should always support.

 */
public interface XMLStreamable {

    /**
     get the xml format string stands for this object, default charset would be UTF-8.
     */
    String getXmlString();

    /**
     get the xml format string stands for this objec, the encoding type maybe specified
     by argument charset.
     */
    String getXmlString(CharsetEncoder encoder);
}
