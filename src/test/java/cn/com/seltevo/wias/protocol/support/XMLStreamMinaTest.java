/*
 * Runs XMLStreamMinaServer and XMLStreamMinaClient against each other on loopback. connect picks a
 * free port and starts the server with a handler that queues connect and disconnect events and
 * answers requests, then opens one client connection. Each test sends requests through ask and
 * checks connection states, answers and errors. The tests cover an open-answer-close cycle,
 * feature negotiation, a required feature the client cannot apply, a silent socket, several
 * connections from one client, and errors raised by the handler and at application level. shutdown
 * runs after every test.
 */
package cn.com.seltevo.wias.protocol.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamApplicationError;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamError;
import cn.com.seltevo.wias.protocol.XMLStreamHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Server and client on loopback. The handler answers each request with a pong, adds an
 * application error to the answer of a request that holds deny, and throws on one that holds boom
 * and after each disconnection.
 */
public class XMLStreamMinaTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private XMLStreamMinaServer server;
	private XMLStreamMinaClient client;
	private int port;

	private XMLStreamConnection connect(XMLStreamConfig serverConfig) throws Exception {
		// Binding port 0 and closing the socket gives a port that was free a moment ago; the
		// server binds it afterwards.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = new XMLStreamMinaServer(serverConfig);
		server.setHandler(new XMLStreamHandler() {
			public void handleConnected(XMLStreamConnection connection) {
				// The handler runs on the server side, so the queued state is the server
				// connection's; tests read it with a five-second poll.
				events.add("connected " + connection.getState());
			}

			public void handleElement(XMLStreamConnection connection, XMLStreamElement element) throws IOException {
				// A request holding boom makes the handler throw;
				// handlerFailureReachesClientAsStreamError expects the client to read an
				// InternalError stream error instead of an answer.
				if (element.hasChild("boom")) {
					throw new IllegalStateException("boom");
				}
				XMLStreamElement response = connection.getReceivingStream().createResponse();
				response.createChild("pong", null);
				if (element.hasChild("deny")) {
					// The application error is added to a response that already holds its pong
					// child.
					response.createApplicationError(new XMLStreamApplicationError(
							XMLStreamApplicationError.ErrorCondition.Forbidden, XMLStreamApplicationError.ErrorType.Auth, null));
				}
				connection.getOutputStream().write(response);
			}

			public void handleDisconnected(XMLStreamConnection connection) {
				events.add("disconnected " + connection.getState());
				// The throw comes after the event is queued, so tests still see the event, and
				// roundTripOpensAnswersClosesAndShutsDown still finds the client connection
				// Disconnected.
				throw new IllegalStateException("disconnected");
			}
		});
		assertTrue(server.startup(port));
		client = new XMLStreamMinaClient(config("client", XMLStream.Source.SendingEntity));
		return client.createConnection("127.0.0.1", port);
	}

	private static XMLStreamConfig config(String from, XMLStream.Source source) {
		return new XMLStreamConfig(from, "1.0", XMLStream.DEFAULT_LANGUAGE, source);
	}

	private static XMLStreamElement ask(XMLStreamConnection connection, String child) throws Exception {
		XMLStreamElement request = connection.getSendingStream().createRequest();
		request.createChild(child, null);
		connection.getOutputStream().write(request);
		// Each ask writes one request with a single empty child and blocks for the next element
		// the connection reads, which may be a response or a stream error.
		return connection.getInputStream().read();
	}

	@After
	public void shutdown() {
		server.shutdown();
	}

	@Test
	public void roundTripOpensAnswersClosesAndShutsDown() throws Exception {
		XMLStreamConnection connection = connect(config("server", XMLStream.Source.ReceivingEntity));
		assertEquals(XMLStreamConnection.State.Opened, connection.getState());
		assertEquals("connected Opened", events.poll(5, TimeUnit.SECONDS));

		XMLStreamElement response = ask(connection, "ping");
		assertEquals("response", response.getName());
		assertTrue(response.hasChild("pong"));

		connection.close();
		assertEquals(XMLStreamConnection.State.Disconnected, connection.getState());
		assertEquals("disconnected Disconnected", events.poll(5, TimeUnit.SECONDS));

		server.shutdown();
		Socket socket = null;
		try {
			// After shutdown a plain socket connect must fail with IOException; the AssertionError
			// is not caught by that clause, so a port that still listens fails the test.
			socket = new Socket("127.0.0.1", port);
			throw new AssertionError("the port still takes connections after shutdown");
		} catch (IOException expected) {
		}
	}

	@Test
	public void requiredAndOptionalFeaturesAreNegotiated() throws Exception {
		XMLStreamConfig serverConfig = config("server", XMLStream.Source.ReceivingEntity);
		// With compress required and bind and session optional, the connection must still reach
		// Opened and answer a ping.
		serverConfig.addFeature("compress", "urn:test:compress", true);
		serverConfig.addFeature("bind", "urn:test:bind", false);
		serverConfig.addFeature("session", "urn:test:session", false);
		XMLStreamConnection connection = connect(serverConfig);
		assertEquals(XMLStreamConnection.State.Opened, connection.getState());
		assertEquals("connected Opened", events.poll(5, TimeUnit.SECONDS));
		assertTrue(ask(connection, "ping").hasChild("pong"));
		connection.close();
	}

	/**
	 * A required ssl feature that the client config cannot apply makes createConnection throw
	 * instead of returning a connection.
	 */
	@Test(expected = RuntimeException.class)
	public void requiredFeatureTheClientCannotApplyFailsTheConnection() throws Exception {
		XMLStreamConfig serverConfig = config("server", XMLStream.Source.ReceivingEntity);
		serverConfig.addFeature("ssl", "urn:test:ssl", true);
		connect(serverConfig);
	}

	@Test(timeout = 20000)
	public void silentPeerHoldsUpNoOtherConnection() throws Exception {
		connect(config("server", XMLStream.Source.ReceivingEntity));
		// A raw socket that never sends a stream head stays open while a real client connection
		// opens and gets its pong; the 20-second timeout fails the test if the silent socket holds
		// it up.
		Socket silent = new Socket("127.0.0.1", port);
		XMLStreamConnection connection = client.createConnection("127.0.0.1", port);
		assertTrue(ask(connection, "ping").hasChild("pong"));
		silent.close();
	}

	@Test(timeout = 20000)
	public void oneClientOpensConnectionsWhileOthersAreOpenOrClosing() throws Exception {
		XMLStreamConnection first = connect(config("server", XMLStream.Source.ReceivingEntity));
		// Two connections from the same client are open at once, both get answers and both close,
		// then a third opens on that same client.
		XMLStreamConnection second = client.createConnection("127.0.0.1", port);
		assertTrue(ask(first, "ping").hasChild("pong"));
		assertTrue(ask(second, "ping").hasChild("pong"));
		first.close();
		second.close();
		XMLStreamConnection third = client.createConnection("127.0.0.1", port);
		assertTrue(ask(third, "ping").hasChild("pong"));
		third.close();
	}

	@Test
	public void handlerFailureReachesClientAsStreamError() throws Exception {
		XMLStreamConnection connection = connect(config("server", XMLStream.Source.ReceivingEntity));
		XMLStreamElement error = ask(connection, "boom");
		assertTrue(error.isStreamError());
		assertEquals(XMLStreamError.ErrorCondition.InternalError, error.getStreamError().getCondition());
	}

	@Test
	public void applicationErrorIsReadOnTheOtherSide() throws Exception {
		XMLStreamConnection connection = connect(config("server", XMLStream.Source.ReceivingEntity));
		XMLStreamApplicationError error = ask(connection, "deny").getApplicationError();
		assertEquals(XMLStreamApplicationError.ErrorCondition.Forbidden, error.getCondition());
		assertEquals(XMLStreamApplicationError.ErrorType.Auth, error.getType());
		// A later ping on the same connection carries no application error, so the error belonged
		// to the deny response only.
		assertFalse(ask(connection, "ping").hasApplicationError());
	}
}
