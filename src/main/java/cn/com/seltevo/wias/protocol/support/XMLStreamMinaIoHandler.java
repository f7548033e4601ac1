/*
 * Attaches a bounded receive queue and an XML stream connection to each MINA session when it is
 * created, and feeds received elements into that queue. The source given at construction picks the
 * connection's role: SendingEntity builds a client connection and ReceivingEntity a server one.
 * Other classes read both objects back through the static getters, which throw if the attribute is
 * absent. The other session callbacks only log, and subclasses extend them.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XMLStreamMinaIoHandler extends IoHandlerAdapter {
	/**
	 * Capacity of each session's receive queue; once 100 unread elements wait, messageReceived
	 * drops each new one and logs an error.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 100;
	private static final String SESSION_RECEIVED_QUEUE = "queue";
	/**
	 * Public so code outside this class, such as the server's Task, can read the connection
	 * attribute directly.
	 */
	public static final String SESSION_XML_STREAM_CONNECTION = "xml-stream:connection";

	private static final Logger log = LoggerFactory.getLogger(XMLStreamMinaIoHandler.class);
	private final XMLStreamConfig config;
	private final XMLStream.Source source;

	XMLStreamMinaIoHandler(XMLStreamConfig config, XMLStream.Source source) {
		this.config = config;
		this.source = source;
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("Session opened.");
	}

	/**
	 * Throws if the attribute is missing or holds another type, for example when called before
	 * sessionCreated has run for this session.
	 */
	static BlockingQueue<XMLStreamElement> getQueue(IoSession session) {
		Object obj = session.getAttribute(SESSION_RECEIVED_QUEUE);
		if (obj == null || !(obj instanceof BlockingQueue)) {
			throw new RuntimeException("Session has no receive queue.");
		}
		return BlockingQueue.class.cast(obj);
	}

	static XMLStreamConnection getConnection(IoSession session) {
		Object obj = session.getAttribute(SESSION_XML_STREAM_CONNECTION);
		if (obj == null || !(obj instanceof XMLStreamConnection)) {
			throw new RuntimeException("Session has no connection.");
		}
		return XMLStreamConnection.class.cast(obj);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		log.debug("Session created.");
		// The queue is bounded, so offer in messageReceived returns false instead of blocking the
		// IO thread.
		BlockingQueue<XMLStreamElement> queue = new LinkedBlockingQueue<XMLStreamElement>(
				DEFAULT_QUEUE_SIZE);
		session.setAttribute(SESSION_RECEIVED_QUEUE, queue);
		XMLStreamIoMinaImpl io = new XMLStreamIoMinaImpl(session);
		XMLStreamMinaConnection connection;
		// Any source other than the two roles throws after the queue attribute is already set,
		// leaving the session without a connection attribute.
		switch (source) {
		case SendingEntity:
			connection = new XMLStreamMinaClientConnection(config, io, source);
			break;
		case ReceivingEntity:
			connection = new XMLStreamMinaServerConnection(config, io, source);
			break;
		default:
			throw new RuntimeException("unknown xml stream source.");
		}
		session.setAttribute(SESSION_XML_STREAM_CONNECTION, connection);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// Messages that are not XMLStreamElement instances are ignored without a log entry.
		if (message != null && message instanceof XMLStreamElement) {
			XMLStreamElement xse = (XMLStreamElement) message;
			// offer never blocks: a full queue loses the element, and the only trace is this log
			// line.
			if (!getQueue(session).offer(xse)) {
				log.error("XML stream io receive buffer is full.");
			}
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		log.debug("session closed.");
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		log.error("mina exception", cause);
	}
}
