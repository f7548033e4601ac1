/*
 * Opens client-side stream connections over TCP with MINA. The shared handler keeps a connection
 * object in each session's state; createConnection waits for the TCP connect, then runs that
 * connection's negotiation on the calling thread before returning it. When the peer sends a stream
 * close on an opened connection, the handler answers with the client's own close and hands the
 * blocking connection close to a pooled thread.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLStreamMinaClient {
	private static final Logger log = LoggerFactory
			.getLogger(XMLStreamMinaClient.class);
	/**
	 * Five seconds, in milliseconds, for the TCP connect.
	 */
	private static final long DEFAULT_CONNECT_TIMEOUT = 5000L;
	/**
	 * One connector, with one filter chain and one handler, is shared by all connections from
	 * this client.
	 */
	private IoConnector connector = new NioSocketConnector();
	private final XMLStreamConfig config;
	/**
	 * Runs close tasks off the I/O thread that delivered the peer's close.
	 */
	private ExecutorService executorService;

	public XMLStreamMinaClient(XMLStreamConfig config) {
		this.config = config;
		this.executorService = Executors.newCachedThreadPool();
		// The codec and the handler are set once: MINA refuses a new handler while any session is
		// active, and each connection keeps its state in its own session's attributes.
		this.connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(
				new XMLStreamProtocolCodecFactory()));
		((SocketSessionConfig) this.connector.getSessionConfig()).setTcpNoDelay(true);
		// Every session from this connector acts as the sending entity.
		this.connector.setHandler(new MinaIoHandler(this.config,
				XMLStream.Source.SendingEntity));
	}

	public XMLStreamConnection createConnection(String host, int port)
			throws Exception {
		log.debug("connecting to " + host + " port: " + port + "...");
		ConnectFuture connectFuture = this.connector
				.connect(new InetSocketAddress(host, port));
		// awaitUninterruptibly returns false when five seconds pass without the connect
		// completing.
		if (!connectFuture.awaitUninterruptibly(DEFAULT_CONNECT_TIMEOUT)) {
			log.error("failed to connect to remote.");
			throw new IOException("Failed to connect to remote.");
		}
		IoSession session = connectFuture.getSession();
		// The connection comes from the handler's per-session state; open then negotiates
		// synchronously on this thread.
		XMLStreamConnection connection = XMLStreamMinaIoHandler
				.getConnection(session);
		if (!connection.open()) {
			log.error("Failed to open xml stream client connection.");
			// closeNow drops the session at once, without flushing pending writes.
			session.closeNow();
			throw new RuntimeException(
					"Failed to open xml stream client connection.");
		}
		return connection;
	}

	private final class MinaIoHandler extends XMLStreamMinaIoHandler {
		MinaIoHandler(XMLStreamConfig config, XMLStream.Source source) {
			super(config, source);
		}

		public void messageReceived(IoSession session, Object message)
				throws Exception {
			// The parent handler sees every message first; the close handling below is added after
			// it.
			super.messageReceived(session, message);
			if (message instanceof XMLStreamClose) {
				XMLStreamConnection connection = (XMLStreamConnection) session
						.getAttribute(SESSION_XML_STREAM_CONNECTION);
				// Only an opened connection replies; when the client started the close itself, the
				// state is already Disconnecting, so the peer's answering close gets no reply.
				if (connection.getState() == XMLStreamConnection.State.Opened) {
					session.write(new XMLStreamClose(
							(XMLStreamImpl) connection.getSendingStream()));
					// connection.close blocks reading the input queue and waiting for the session
					// to close, which would stall the I/O thread delivering messages, so it runs
					// on the pool.
					executorService.submit(new CloseTask(connection));
				}
			}
		}
	}

	private class CloseTask implements Runnable {
		final XMLStreamConnection connection;

		private CloseTask(XMLStreamConnection connection) {
			this.connection = connection;
		}

		public void run() {
			try {
				this.connection.close();
			} catch (IOException e) {
				log.error("close exception", e);
			}
		}
	}
}
