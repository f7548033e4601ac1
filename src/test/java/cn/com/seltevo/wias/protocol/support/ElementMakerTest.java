/*
 * Checks the app's element makers against a request that XMLStreamImpl builds on a client-side
 * config. Each maker must add its child to the request under the expected name and namespace, and
 * the auth and client makers must set their attributes from the values array by position. A values
 * array shorter than a maker reads leaves those attributes unset without failing.
 */
package cn.com.seltevo.wias.protocol.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;

import com.seltevo.portalclient2.element.AuthElement;
import com.seltevo.portalclient2.element.ClientElement;
import com.seltevo.portalclient2.element.ConnectElement;
import com.seltevo.portalclient2.element.DiscoveryElement;
import com.seltevo.portalclient2.element.ElementMaker;
import com.seltevo.portalclient2.element.GestureElement;
import com.seltevo.portalclient2.element.PcwifiElement;

import org.junit.Test;

/**
 * The app's element makers, on a request of a client stream.
 */
public class ElementMakerTest {
	private final XMLStreamElement request;

	public ElementMakerTest() throws Exception {
		request = new XMLStreamImpl(new XMLStreamConfig("phone", "1.0", XMLStream.DEFAULT_LANGUAGE,
				XMLStream.Source.SendingEntity), XMLStream.Source.SendingEntity).createRequest();
	}

	/**
	 * The returned child must be the very object the request now holds under that name, and its
	 * namespace must match; the child is returned for attribute checks.
	 */
	private XMLStreamElement make(ElementMaker maker, String name, String namespace, String... values) {
		XMLStreamElement child = maker.getElement(request, values);
		assertSame(child, request.getChild(name));
		assertEquals(namespace, child.getNamespace());
		return child;
	}

	@Test
	public void makersBuildTheirChildWithNameNamespaceAndOrderedAttributes() {
		make(new ConnectElement(), "connect", "urn:ietf:params:xml:ns:iasp", "ignored");
		make(new DiscoveryElement(), "discovery", "urn:ietf:params:xml:ns:iasp-discovery");
		make(new GestureElement(), "gesture", "urn:ietf:params:xml:ns:iasp-gesture");
		make(new PcwifiElement(), "pcwifi", "urn:ietf:params:xml:ns:iasp-pcwifi");

		// Auth reads username, password and pathdata from positions 0 to 2, and the fourth value
		// is not checked; auth and client carry a null namespace.
		XMLStreamElement auth = make(new AuthElement(), "auth", null, "alice", "secret", "1-2-3", "extra");
		assertEquals("alice", auth.getAttribute("username"));
		assertEquals("secret", auth.getAttribute("password"));
		assertEquals("1-2-3", auth.getAttribute("pathdata"));
		XMLStreamElement client = make(new ClientElement(), "client", null, "2.1", "android");
		assertEquals("2.1", client.getAttribute("version"));
		assertEquals("android", client.getAttribute("terminal"));
	}

	@Test
	public void tooFewValuesSetNoAttributes() {
		// Auth gets two values where it reads three, and client gets one where it reads two; each
		// child is still returned, without the username or version attribute.
		assertFalse(new AuthElement().getElement(request, new String[] {"alice", "secret"}).hasAttribute("username"));
		assertFalse(new ClientElement().getElement(request, new String[] {"2.1"}).hasAttribute("version"));
	}
}
