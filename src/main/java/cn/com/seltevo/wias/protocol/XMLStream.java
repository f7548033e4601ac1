package cn.com.seltevo.wias.protocol;

/**
 Represent a xml 1.0 stream.

 */
public interface XMLStream {

  /**
   enumerate stream's source.
   */
  public enum Source {
    SendingEntity,
    ReceivingEntity
  }

  /**
   * Tag name of the stream head; XMLStreamClose reuses it, so the closing marker carries the same
   * name as the head.
   */
  static final String Head = "stream:stream";

  /**
   close tag of the stream.
   */
  static final String CloseXmlStream = "</stream:stream>";

  /**
   default namespace of iasp services, use this namespace as default namespace
   in sub elements to make the content more concise.<br>
   */
  static final String IaspNamespace = "urn:ietf:params:xml:ns:iasp";

  /**
   default stream namespace of iasp services.
   */
  static final String StreamNamespace = "http://www.seltevo.com.cn/iasp";

  /**
   namespace of sending entity.
   */
  static final String SendingEntityXmlNs = "iasp:client";

  /**
   namespace of receiving entity.
   */
  static final String ReceivingEntityXmlNs = "iasp:server";

  static final String ElementNamespace = "xmlns";

  static final String FeatureRequired = "required";

  static final String From = "from";

  static final String IQ = "iq";

  static final String FeaturesTagname = "stream:features";

  static final String ErrorTagName = "error";

  /**
   * Name of the child that holds an error's free-text description. Both getApplicationError and
   * getStreamError read its value.
   */
  static final String DescriptionNodeName = "text";

  static final String DEFAULT_LANGUAGE = "zh_CN";

  static final String RequestTagName = "request";

  static final String ResponseTagName = "response";

  /**
   get the value of "id" attribute of stream's head.

   @return String the value of "id" atttribute.
   */
  String getId();

  /**
   get stream's head element, usually the head element would has no child and attributes.

   @return XMLStreamElement head element.
   */
  XMLStreamElement getHead();

  /**
   create a new iq element.

   @return XMLStreamElement new iq element.
   */
  XMLStreamElement createIQ();

  /**
   create a new request element.

   @return XMLStreamElement new request element.
   */
  XMLStreamElement createRequest();

  /**
   create a new response element.

   @return XMLStreamElement new response element.
   */
  XMLStreamElement createResponse();

  /**
   * The side this stream belongs to. XMLStreamConfig uses the same Source to choose the client or
   * server namespace.
   */
  Source getSource();

  /**
   dump this stream to log output.
   */
  void dump();
}
