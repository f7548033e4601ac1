/*
 * Describes one stream feature by name, namespace, a required flag and string attributes, and
 * turns it into an element on a given stream. createFeatureElement copies each stored attribute
 * onto a new element and, for a required feature, adds an empty "required" child, the marker the
 * client checks for during negotiation.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class XMLStreamFeature {
	private final Map<String, String> attributes = new HashMap<String, String>();
	private final String name;
	private final String xmlns;
	private final boolean required;

	XMLStreamFeature(String name, String xmlns, boolean required) {
		this.name = name;
		this.xmlns = xmlns;
		this.required = required;
	}

	public boolean isRequired() {
		return this.required;
	}

	public String getName() {
		return this.name;
	}

	public void setAttribute(String name, String value) {
		// Unlike the element's setAttribute, an empty value is refused here, not only a null one.
		if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException(
					"name or value can not be empty.");
		}
		this.attributes.put(name, value);
	}

	public boolean handle(XMLStreamConnection connection,
			XMLStreamElement element) {
		return true;
	}

	public static XMLStreamElement createFeatureElement(XMLStream stream,
			XMLStreamFeature feature) {
		// The stream must be this package's implementation, since the new element takes its node
		// from that stream's Document.
		XMLStreamImpl streamImpl = (XMLStreamImpl) stream;
		XMLStreamElementImpl element = new XMLStreamElementImpl(streamImpl,
				feature.name, feature.xmlns);
		// HashMap iteration order is unspecified, so attributes are set in no fixed order.
		for (String attr : feature.attributes.keySet()) {
			element.setAttribute(attr, feature.attributes.get(attr));
		}
		if (feature.required) {
			element.createChild("required", null);
		}
		return element;
	}
}
