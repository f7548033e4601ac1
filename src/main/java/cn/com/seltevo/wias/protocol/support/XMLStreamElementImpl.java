/*
 * Backs each stream element with a DOM Element taken from its stream's Document, so the element
 * tree built through the parent class mirrors a DOM tree the stream can serialize. Attribute and
 * text calls write straight through to the DOM node, and adding a child appends the child's DOM
 * node under this one. Serialization runs a new Transformer over this element alone, so the output
 * is this element and its subtree rather than the whole stream document.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamNoSuchAttributeException;

import java.io.StringWriter;
import java.nio.charset.CharsetEncoder;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

class XMLStreamElementImpl extends XMLStreamElement {
	private static final Logger log = LoggerFactory
			.getLogger(XMLStreamElementImpl.class);
	protected final XMLStreamImpl stream;
	protected final Element element;

	protected XMLStreamElementImpl(XMLStreamImpl stream, String name,
			String namespace) {
		super(name, namespace);
		this.stream = stream;
		// The node is created by the stream's Document but not attached; it joins the tree only
		// when a parent appends it, or when the stream appends a head as its root.
		this.element = stream.getDocument().createElement(name);
		if (!StringUtils.isEmpty(namespace)) {
			// The namespace is stored as a plain xmlns attribute, so a null or empty namespace
			// leaves no attribute at all.
			this.element.setAttribute("xmlns", namespace);
		}
	}

	protected final String getXmlString(CharsetEncoder encoder, boolean omitDec)
			throws Exception {
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource src = new DOMSource(this.element);
		// A new Transformer per call keeps the output properties set here from carrying over
		// between calls; only the factory is shared, as a static on the stream class.
		Transformer transformer = XMLStreamImpl.transformerFactory
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		// Only the declared encoding comes from the encoder's charset; the text goes to a
		// StringWriter, so no bytes are encoded here.
		transformer.setOutputProperty(OutputKeys.ENCODING, encoder.charset()
				.name());
		if (omitDec) {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					"yes");
		}
		transformer.transform(src, result);
		return result.getWriter().toString();
	}

	@Override
	public String getXmlString() {
		return getXmlString(XMLStreamProtocolCodecFactory.encoder);
	}

	@Override
	public String getXmlString(CharsetEncoder encoder) {
		String xmlString;
		try {
			// The XML declaration is always omitted on this path, so each element goes out as a
			// bare fragment; any failure yields null after a debug log, so callers, toString
			// included, must allow for null.
			xmlString = getXmlString(encoder, true);
		} catch (Exception e) {
			log.debug("Failed to get xml string out of xml stream element", e);
			xmlString = null;
		}
		return xmlString;
	}

	@Override
	public String toString() {
		return getXmlString();
	}

	@Override
	protected XMLStreamElement create(String name, String xmlns) {
		// Children share this element's stream and so its Document, which DOM appendChild requires
		// of the node it adds.
		return new XMLStreamElementImpl(this.stream, name, xmlns);
	}

	@Override
	public boolean hasAttribute(String name) {
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException();
		}
		return this.element.hasAttribute(name);
	}

	@Override
	public void setAttribute(String name, String value) {
		// An empty value is allowed; only a null value or an empty name is refused.
		if (StringUtils.isEmpty(name) || value == null) {
			throw new IllegalArgumentException();
		}
		this.element.setAttribute(name, value);
	}

	@Override
	public String getAttribute(String name) {
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException();
		}
		// DOM getAttribute returns an empty string for a missing attribute, so presence is checked
		// first to tell a missing attribute from an empty one.
		if (!this.element.hasAttribute(name)) {
			throw new XMLStreamNoSuchAttributeException(
					"There's no attribute with name: " + name);
		}
		return this.element.getAttribute(name);
	}

	@Override
	protected void setValueInternal(String value) {
		this.element.setTextContent(value);
	}

	@Override
	public void addDescription(String text, String xmlns) {
		// The description is a "text" child whose value goes through setValue; it is put both into
		// the inherited children list and into the DOM tree here.
		XMLStreamElementImpl desc = new XMLStreamElementImpl(this.stream,
				"text", xmlns);
		desc.setValue(text);
		this.children.add(desc);
		this.element.appendChild(desc.element);
	}

	@Override
	protected void addChild(XMLStreamElement child) {
		// The cast holds only for children built by this implementation; any other element type
		// fails with ClassCastException.
		this.element.appendChild(((XMLStreamElementImpl) child).element);
	}
}
