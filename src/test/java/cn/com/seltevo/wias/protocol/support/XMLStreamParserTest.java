/*
 * Checks XMLStreamParser, the MINA decoder and element and stream helpers on an
 * XMLStreamMinaServerConnection built with XMLStreamIoMinaImpl(null), with no network involved.
 * parse sets the connection's state before parsing, because what the parser accepts depends on it:
 * in Connected it reads the stream head, features and negotiation elements, in Opened and
 * Disconnecting it reads stanzas and the stream close, and in Unspecified it throws. Other tests
 * feed the decoder UTF-8 input split mid-element, read a received stream error, compare getChild
 * with hasChild, and use closed input and output streams.
 */
package cn.com.seltevo.wias.protocol.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.seltevo.wias.protocol.XMLInputStream;
import cn.com.seltevo.wias.protocol.XMLOutputStream;
import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection.State;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamError;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

/**
 * The parser by connection state, element lookups and closed streams, on a connection without a
 * session.
 */
public class XMLStreamParserTest {
	/**
	 * The head lacks its closing bracket, so tests append ">" or an id attribute first.
	 */
	private static final String HEAD = "<stream:stream xmlns:stream=\"http://www.seltevo.com.cn/iasp\" xmlns=\"iasp:client\" from=\"phone\" version=\"1.0\" xml:lang=\"zh_CN\"";
	private final XMLStreamMinaServerConnection connection;

	public XMLStreamParserTest() throws Exception {
		connection = new XMLStreamMinaServerConnection(new XMLStreamConfig("server", "1.0",
				XMLStream.DEFAULT_LANGUAGE, XMLStream.Source.ReceivingEntity), new XMLStreamIoMinaImpl(null),
				XMLStream.Source.ReceivingEntity);
	}

	/**
	 * The state is set on the test's connection before each parse; JUnit builds a new instance per
	 * test, so no state carries between tests.
	 */
	private XMLStreamElement parse(State state, String xml) {
		connection.setState(state);
		return XMLStreamParser.parseXmlStreamElement(connection, xml);
	}

	@Test
	public void parsesByConnectionState() {
		XMLStreamElement head = parse(State.Connected, HEAD + ">");
		assertTrue(head instanceof XMLStreamHead);
		assertEquals("phone", head.getAttribute("from"));
		// A head without an id yields no id attribute; the next line adds one and expects it kept.
		assertFalse(head.hasAttribute("id"));
		assertTrue(parse(State.Connected, HEAD + " id=\"7\">").hasAttribute("id"));
		assertTrue(parse(State.Connected, "<stream:features><tls><required/></tls></stream:features>").getChild("tls").hasChild("required"));
		assertTrue(parse(State.Connected, "<tls/>").getName().equals("tls"));

		assertTrue(XMLStreamClose.isXMLStreamClose(parse(State.Opened, "</stream:stream>")));
		// Disconnecting still parses a request stanza, with its id and its child.
		XMLStreamElement request = parse(State.Disconnecting, "<request id=\"3\"><discovery xmlns=\"urn:d\"/></request>");
		assertEquals("3", request.getAttribute("id"));
		assertTrue(request.hasChild("discovery"));
		// An unknown stanza name and an unclosed request both give null rather than throwing.
		assertNull(parse(State.Opened, "<message/>"));
		assertNull(parse(State.Opened, "<request>"));

		try {
			parse(State.Unspecified, "<request/>");
			fail("Unspecified state parsed");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void decoderTakesOneElementAtATimeAndDropsUnknownOnes() throws Exception {
		DummySession session = new DummySession();
		session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
				SocketAddress.class, IoSessionConfig.class, Object.class));
		// The decoder finds the connection through this session attribute; it is set to Opened so
		// that stanzas are accepted.
		session.setAttribute(XMLStreamMinaIoHandler.SESSION_XML_STREAM_CONNECTION, connection);
		connection.setState(State.Opened);
		final List<Object> decoded = new ArrayList<Object>();
		ProtocolDecoderOutput output = new ProtocolDecoderOutput() {
			public void write(Object message) {
				decoded.add(message);
			}

			public void flush(NextFilter nextFilter, IoSession session) {
			}
		};
		ProtocolDecoder decoder = new XMLStreamProtocolCodecFactory().getDecoder(session);
		// One buffer holds a complete request, an unknown message and a response cut after its
		// first UTF-8 character; only the request comes out, the message is dropped and the
		// partial response is held back.
		decoder.decode(session, IoBuffer.wrap("<request><a/></request><message/><response>张".getBytes(StandardCharsets.UTF_8)), output);
		assertEquals(1, decoded.size());
		// The rest of the text completes the response, which comes out second with its full
		// two-character value joined across both buffers.
		decoder.decode(session, IoBuffer.wrap("三</response>".getBytes(StandardCharsets.UTF_8)), output);
		assertEquals(2, decoded.size());
		assertTrue(((XMLStreamElement) decoded.get(0)).hasChild("a"));
		assertEquals("张三", ((XMLStreamElement) decoded.get(1)).getValue());
	}

	@Test
	public void receivedStreamErrorKeepsConditionAndDescription() {
		// The reset child maps to ErrorCondition.Reset and the text child becomes the description;
		// getXmlString keeps that text.
		XMLStreamElement element = parse(State.Opened, "<stream:error><reset xmlns=\"urn:ietf:params:xml:ns:iasp-streams\"/>"
				+ "<text xmlns=\"urn:ietf:params:xml:ns:iasp-streams\">server restarts</text></stream:error>");
		assertTrue(element.isStreamError());
		XMLStreamError error = element.getStreamError();
		assertEquals(XMLStreamError.ErrorCondition.Reset, error.getCondition());
		assertEquals("server restarts", error.getDescription());
		assertTrue(element.getXmlString().contains(">server restarts</text>"));
	}

	@Test
	public void getChildSearchesDepthFirstAndHasChildOnlyDirectChildren() {
		XMLStreamElement root = connection.getSendingStream().createRequest();
		XMLStreamElement b = root.createChild("b", null);
		XMLStreamElement deep = b.createChild("c", null);
		root.createChild("c", null);
		root.createChild("d", null).createChild("e", null);
		// getChild searches depth first, so the c under b is found before the direct c added
		// later, and e under d is found as well; hasChild sees only direct children, so d is found
		// but e is not.
		assertSame(deep, root.getChild("c"));
		assertEquals("e", root.getChild("e").getName());
		assertNull(root.getChild("x"));
		assertTrue(root.hasChild("d"));
		assertFalse(root.hasChild("e"));
	}

	@Test
	public void closedStreamsThrow() throws Exception {
		// Once both streams are closed, read, available, write and flush must each throw
		// IOException.
		XMLInputStream in = connection.getInputStream();
		XMLOutputStream out = connection.getOutputStream();
		in.close();
		out.close();
		try {
			in.read();
			fail("read from a closed stream");
		} catch (IOException expected) {
		}
		try {
			in.available();
			fail("available on a closed stream");
		} catch (IOException expected) {
		}
		try {
			out.write(connection.getSendingStream().createRequest());
			fail("write to a closed stream");
		} catch (IOException expected) {
		}
		try {
			out.flush();
			fail("flush of a closed stream");
		} catch (IOException expected) {
		}
	}
}
