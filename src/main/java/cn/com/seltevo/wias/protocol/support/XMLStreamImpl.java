/*
 * Holds one direction of a stream: a DOM Document whose root is the head, with each request or
 * response built on the stream attached under that head, so the document keeps a record of the
 * traffic. Elements and heads take their nodes from this Document, while the static factories
 * serve every stream and element for building documents and serializing. A counter numbers new
 * requests and responses, and resetHead swaps in the peer's head as the root when it arrives.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class XMLStreamImpl implements XMLStream {
	private static final Logger log = LoggerFactory
			.getLogger(XMLStreamImpl.class);
	/**
	 * Shared factories: each stream asks for its own DocumentBuilder and each serialization for
	 * its own Transformer.
	 */
	protected static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
			.newInstance();
	protected static TransformerFactory transformerFactory = TransformerFactory
			.newInstance();
	private String id;
	/**
	 * Starts at zero and is incremented before use, so the first request, response or IQ on a
	 * stream gets id 1, the next 2, one sequence across all three create methods.
	 */
	private AtomicInteger operationSequence = new AtomicInteger(0);
	private final XMLStreamConfig config;
	private final XMLStream.Source source;
	private Document document;
	private XMLStreamHead head;

	protected XMLStreamImpl(XMLStreamConfig config,
			XMLStream.Source source) throws Exception {
		// from is required up front because the head and each created request or response carry
		// it.
		if (StringUtils.isEmpty(config.getFrom())) {
			throw new IllegalArgumentException(
					"XML Stream from can not be empty.");
		}
		this.config = config;
		this.source = source;
		this.document = docBuilderFactory.newDocumentBuilder().newDocument();
		// The first head gets a null id, so it has no id attribute until resetHead rebuilds it.
		this.head = new XMLStreamHead(this, null, this.config.getFrom(),
				this.config.getVersion(), this.config.getLang(),
				this.config.getNamespace(), this.config.getStreamNamespace());
		this.document.appendChild(this.head.element);
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public XMLStream.Source getSource() {
		return this.source;
	}

	public Document getDocument() {
		return this.document;
	}

	public XMLStreamHead getHead() {
		return this.head;
	}

	public void resetHead(Element element) {
		XMLStreamHead old = this.head;
		// The rebuilt head copies the received element's attributes, but its id attribute comes
		// from this stream's current id, so setId must be called before this, as the client
		// negotiation does.
		this.head = XMLStreamHead.fromDocumentElement(this, element);
		log.debug("reset stream head, source: " + this.source.name()
				+ ", head: " + this.head);
		// The old root goes first: a Document takes a single root element, so appending the new
		// one before removal would be refused.
		this.document.removeChild(old.element);
		this.document.appendChild(this.head.element);
	}

	public XMLStreamElement createRequest() {
		XMLStreamElement request = new XMLStreamElementImpl(this, "request",
				null);
		request.setAttribute("id",
				Integer.toString(this.operationSequence.incrementAndGet()));
		request.setAttribute("from", this.config.getFrom());
		// Attached under the head, the element stays in the stream document for dump; sending the
		// head still puts out only its start tag.
		this.head.addChild(request);
		return request;
	}

	public XMLStreamElement createResponse() {
		XMLStreamElement response = new XMLStreamElementImpl(this, "response",
				null);
		response.setAttribute("id",
				Integer.toString(this.operationSequence.incrementAndGet()));
		response.setAttribute("from", this.config.getFrom());
		this.head.addChild(response);
		return response;
	}

	public XMLStreamElement createIQ() {
		// Builds the same "request" element as createRequest, drawing on the same id counter.
		XMLStreamElement iq = new XMLStreamElementImpl(this, "request", null);
		iq.setAttribute("id",
				Integer.toString(this.operationSequence.incrementAndGet()));
		iq.setAttribute("from", this.config.getFrom());
		this.head.addChild(iq);
		return iq;
	}

	/**
	 * Writes the whole document, head and each attached element, indented and with a declaration,
	 * to the debug log; failures are logged as errors, not thrown.
	 */
	public void dump() {
		try {
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource src = new DOMSource(this.document);
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer
					.setOutputProperty(OutputKeys.ENCODING,
							XMLStreamProtocolCodecFactory.encoder.charset()
									.name());
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.transform(src, result);
			log.debug("\n" + result.getWriter().toString());
		} catch (Exception e) {
			log.error("dump stream exception", e);
		}
	}
}
