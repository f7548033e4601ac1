/*
 * Turns one XML string into an XMLStreamElement according to the connection's state. In Connected,
 * during negotiation, it parses stream heads, closed here so they form complete documents, and
 * features or feature answers. In Opened and Disconnecting it recognises the closing tag, request,
 * response, iq and stream:error. Each call parses with a fresh DOM builder whose error handler is
 * silent and whose external entities resolve to nothing. A parse failure, or a root name it does
 * not know, yields null.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLStreamParser {
	private static final Logger log = LoggerFactory.getLogger(XMLStreamParser.class);

	/**
	 * Copies attributes, then walks child nodes recursively. Example: <request
	 * a="1">x<b/></request> gives attribute a=1, value x and a child b. Any node type other than
	 * element or text throws UnsupportedOperationException, which parseXmlStreamElement does not
	 * catch.
	 */
	private static void parseDocumentElement(Element element, XMLStreamElement xse) {
		NamedNodeMap map = element.getAttributes();
		int len = map.getLength();
		for (int j = 0; j < len; j++) {
			Attr attr = (Attr) map.item(j);
			xse.setAttribute(attr.getName(), attr.getValue());
		}
		// DOM gives null as the node value of an Element, so the value normally comes from the
		// text children below.
		String value = element.getNodeValue();
		if (!StringUtils.isEmpty(value)) {
			xse.setValue(value);
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				XMLStreamElement child = xse.createChild(node.getNodeName(), null);
				parseDocumentElement((Element) node, child);
				break;
			case Node.TEXT_NODE:
				// Each text node overwrites the value, so with several, including whitespace
				// between child elements, the last one wins.
				xse.setValue(node.getTextContent());
				break;
			default:
				throw new UnsupportedOperationException("node type not supported.");
			}
		}
	}
	
	private static XMLStreamElement parseStreamError(XMLStreamConnection connection, Element element) {
		// The condition is the first child element, whatever whitespace comes before it.
		Element cond = (Element) element.getElementsByTagName("*").item(0);
		// Matches any descendant named text; only the first one's content is used.
		NodeList descriptions = element.getElementsByTagName("text");
		String description = null;
		if (descriptions.getLength() != 0) {
			description = descriptions.item(0).getTextContent();
		}
		XMLStreamError error = new XMLStreamError(XMLStreamError.ErrorCondition.parse(cond.getTagName()), description);
		return connection.createStreamErrorElement(error);
	}

	/**
	 * A failed parse is only logged by the caller, not also printed to standard error.
	 */
	static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// A new builder per call, since a DocumentBuilder is not thread-safe while the shared
		// factory only creates them.
		DocumentBuilder builder = XMLStreamImpl.docBuilderFactory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		// never resolve external entities from remote input
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty source replaces any external entity or DTD, so references to it expand
				// to nothing.
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}

	public static XMLStreamElement parseXmlStreamElement(XMLStreamConnection connection, String xml) {
		XMLStreamElement element = null;
		XMLStream stream = connection.getReceivingStream();
		try {
			DocumentBuilder builder = newDocumentBuilder();
			switch (connection.getState()) {
			case Unspecified:
				throw new IllegalStateException("stream state is unknown.");
			case Connected:
				// Example: "<stream:stream to='x'>" becomes "<stream:stream
				// to='x'></stream:stream>", which parses as a whole document.
				if (!xml.equalsIgnoreCase("</stream:stream>") && xml.startsWith("<stream:stream")) {
					xml += "</stream:stream>";
				}
				// Encoded as UTF-8, which the parser reads when no declaration names a charset.
				InputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
				Document document = builder.parse(input);
				Element documentElement = document.getDocumentElement();
				String name = documentElement.getTagName();
				if (name.equals("stream:stream")) {
					element = XMLStreamHead.fromDocumentElement(stream, documentElement);
				} else {
					// stream:features, or the peer's answer to a feature
					element = new XMLStreamElementImpl( (XMLStreamImpl) stream, name, null);
					parseDocumentElement(documentElement, element);
				}
				break;
			case Opened:
			case Disconnecting:
				// trim lets whitespace surround the closing tag.
				if (xml.trim().equals("</stream:stream>")) {
					element = new XMLStreamClose((XMLStreamImpl) stream);
				} else {
					input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
					document = builder.parse(input);
					documentElement = document.getDocumentElement();
					name = documentElement.getNodeName();
					if (name.equals("request")) {
						element = stream.createRequest();
						parseDocumentElement(documentElement, element);
					} else if (name.equals("response")) {
						element = stream.createResponse();
						parseDocumentElement(documentElement, element);
					} else if (name.equals("iq")) { 
						element = stream.createIQ();
						parseDocumentElement(documentElement, element);
					} else if (name.equals("stream:error")) {
						element = parseStreamError(connection, documentElement);
					}
				}
				break;
			default:
				throw new IllegalStateException("stream can not perform receiving.");
			}
		} catch (ParserConfigurationException e) {
			log.debug("Failed to parse xml:" + xml, e);
		} catch (IOException e) {
			log.debug("Failed to parse xml:" + xml, e);
		} catch (SAXException e) {
			log.debug("Failed to parse xml:" + xml, e);
		}
		return element;
	}
}
