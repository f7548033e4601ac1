/*
 * Models the opening stream:stream element, which carries the stream's id, from, version, language
 * and namespace declarations as attributes. A head is built either from configuration by its
 * stream or from a received element through fromDocumentElement. Its serialized form is only the
 * start tag, left open, so later requests and responses travel inside the open stream.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

final class XMLStreamHead extends XMLStreamElementImpl {
	public final static String XMLNS = "xmlns";
	public final static String XMLNS_STREAM = "xmlns:stream";
	public final static String FROM = "from";
	public final static String ID = "id";
	public final static String VERSION = "version";
	public final static String LANG = "xml:lang";
	private static final Logger log = LoggerFactory
			.getLogger(XMLStreamHead.class);

	protected XMLStreamHead(XMLStreamImpl stream, String id, String from,
			String version, String lang, String ns, String streamns) {
		// The parent constructor writes this fixed namespace as the xmlns attribute, which is then
		// set again below from ns.
		super(stream, "stream:stream", "http://www.seltevo.com.cn/iasp");
		if (!StringUtils.isEmpty(id)) {
			// A non-empty id argument only decides whether the attribute appears; the value
			// written is the stream's current id, so the stream's id has to be set first.
			this.element.setAttribute(ID, stream.getId());
		}
		this.element.setAttribute(FROM, from);
		this.element.setAttribute(VERSION, version);
		this.element.setAttribute(LANG, lang);
		this.element.setAttribute(XMLNS, ns);
		this.element.setAttribute(XMLNS_STREAM, streamns);
	}

	public static XMLStreamHead fromDocumentElement(XMLStream stream,
			Element element) {
		String id;
		// Missing attributes come back from the DOM as empty strings, so only id is checked for
		// presence and becomes null when absent.
		String from = element.getAttribute(FROM);
		String lang = element.getAttribute(LANG);
		String version = element.getAttribute(VERSION);
		String ns = element.getAttribute(XMLNS);
		String streamns = element.getAttribute(XMLNS_STREAM);
		if (element.hasAttribute(ID)) {
			id = element.getAttribute(ID);
		} else {
			id = null;
		}
		return new XMLStreamHead((XMLStreamImpl) stream, id, from, version,
				lang, ns, streamns);
	}

	@Override
	public String getXmlString() {
		return getHeadString(super.getXmlString());
	}

	private String getHeadString(String xml) {
		// Only the start tag goes out, without the features recorded under the head. An element
		// without children serializes as "<stream:stream .../>"; rewriting it to "...>" leaves the
		// stream open.
		return xml.substring(0, xml.indexOf('>') + 1).replaceAll("/>", ">");
	}
}
