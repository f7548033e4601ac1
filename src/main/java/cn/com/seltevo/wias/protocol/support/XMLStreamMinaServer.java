/*
 * Runs an XML stream server on MINA: startup starts the worker loops, installs the codec, sets TCP
 * no-delay and address reuse, and binds the port. shutdown interrupts all pooled threads and
 * disposes the acceptor. Session events from the inner handler become Task objects, and a worker
 * hands them to the XMLStreamHandler. Tasks read the handler field when they run, so with no
 * handler set, connect, disconnect and data events are dropped. A handler failure on incoming data
 * is answered through handleHandlerException.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamError;
import cn.com.seltevo.wias.protocol.XMLStreamHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MINA acceptor turns session events into tasks on one shared queue. The configured number of
 * worker loops drains that queue, so handler callbacks run off the IO threads. Each negotiation,
 * which waits on its peer, runs on a thread of its own.
 */
public class XMLStreamMinaServer {
	private static final Logger log = LoggerFactory.getLogger(XMLStreamMinaServer.class);

	/**
	 * RemoteClose and Close run the same code; they differ only in origin, a peer close element
	 * versus a caught session exception.
	 */
	private static enum TaskType {
		RemoteClose, Close, Negotiate, Connected, Disconnected, IncomingData
	}

	private XMLStreamHandler handler;
	private IoAcceptor acceptor = new NioSocketAcceptor();
	/**
	 * Unbounded LinkedBlockingQueue: offer fails only at Integer.MAX_VALUE waiting tasks, so the
	 * "not enough system resources" branches are reached only then.
	 */
	BlockingQueue<Task> taskQueue = new LinkedBlockingQueue<Task>();
	/**
	 * Number of TaskRunner loops; with 1, tasks run one at a time in queue order.
	 */
	private int threads = 1;
	private final XMLStreamConfig config;
	private ExecutorService executorService;

	public XMLStreamMinaServer(XMLStreamConfig config, int threads) {
		this.config = config;
		// A cached pool grows with each submit, so it hosts both the fixed worker loops and one
		// thread per negotiation.
		executorService = Executors.newCachedThreadPool();
		this.threads = threads;
	}

	public XMLStreamMinaServer(XMLStreamConfig config) {
		this(config, 1);
	}

	public void setHandler(XMLStreamHandler handler) {
		this.handler = handler;
	}

	public boolean startup(int port) {
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		MinaIoHandler ioHandler = new MinaIoHandler(config);
		// Workers start before bind; if bind fails, shutdownNow interrupts them, take() throws
		// InterruptedException and each loop quits.
		for (int i = 0; i < threads; i++) {
			executorService.submit(new TaskRunner());
		}
		// messageReceived casts every message to XMLStreamElement, so this codec must decode bytes
		// into such elements.
		chain.addLast("codec", new ProtocolCodecFilter(
				new XMLStreamProtocolCodecFactory()));
		((SocketSessionConfig) acceptor.getSessionConfig()).setTcpNoDelay(true);
		// The port can be bound again after shutdown while its closed connections wait in TIME_WAIT.
		((NioSocketAcceptor) acceptor).setReuseAddress(true);
		acceptor.setHandler(ioHandler);
		try {
			acceptor.bind(new InetSocketAddress(port));
			log.debug("xml stream server started, listen on port: " + port + ".");
			return true;
		} catch (IOException e) {
			log.error("xml stream server start failed", e);
			executorService.shutdownNow();
			return false;
		}
	}

	public boolean shutdown() {
		log.debug("xml stream server shutting down...");
		// Interrupts worker loops and running negotiations; tasks still waiting in taskQueue are
		// never run.
		executorService.shutdownNow();
		// dispose unbinds the port and closes its sessions.
		acceptor.dispose();
		return true;
	}

	private final class Task {
		final TaskType type;
		final IoSession session;
		final XMLStreamElement element;
		final XMLStreamConnection connection;

		private Task(TaskType type, IoSession session, XMLStreamElement element) {
			this.type = type;
			this.session = session;
			this.element = element;
			// Read straight from the session rather than through getConnection, so a missing
			// attribute yields null here instead of an exception.
			this.connection = (XMLStreamConnection) session.getAttribute(XMLStreamMinaIoHandler.SESSION_XML_STREAM_CONNECTION);
		}

		void run() throws IOException {
			switch (type) {
			case RemoteClose:
			case Close:
				connection.close();
				break;
			// open() runs on the session's own thread and may block while negotiating.
			// handleConnected fires only when it succeeds; an IOException closes the connection.
			case Negotiate:
				try {
					// open() returning false, for example after the peer fails a feature, leaves
					// the connection open and the handler uninformed.
					if (connection.open()) {
						if (handler != null) {
							handler.handleConnected(connection);
						}
					}
				} catch (IOException e) {
					log.error("negotiation failed", e);
					connection.close();
				}
				break;
			case Connected:
				if (handler != null) {
					handler.handleConnected(connection);
				}
				break;
			case Disconnected:
				if (handler != null) {
					handler.handleDisconnected(connection);
				}
				break;
			// The names are compared case-insensitively, as messageReceived queues them.
			case IncomingData:
				if (handler != null && (element.getName().equalsIgnoreCase("request") || 
						element.getName().equalsIgnoreCase("response") || 
						element.getName().equalsIgnoreCase("iq")) ) {
					// Any Throwable from the handler, Errors included, becomes an internal-error
					// reply, so the worker keeps running.
					try {
						handler.handleElement(connection, element);
					} catch (Throwable cause) {
						handleHandlerException(element, session, cause);
					}
				}
				break;
			default:
				log.error("unknown task, ignored.");
			}
		}
	}

	private final class TaskRunner implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					// take blocks until a task arrives; with more than one worker, two tasks of
					// the same session can run at the same time.
					Task task = taskQueue.take();
					task.run();
				}  catch (IOException ie) {
					log.error("xml server io exception", ie);
				} catch (RuntimeException re) {
					// A failing handler callback ends only its own task, not the loop.
					log.error("xml server task failed", re);
				} catch (InterruptedException e) {
					log.debug("xml stream server task runner quit.");
					break;
				}
			}
		}

	}

	/**
	 * Server-side subclass: the base builds the queue and a server connection, and these overrides
	 * turn session events into Tasks.
	 */
	private final class MinaIoHandler extends XMLStreamMinaIoHandler {

		MinaIoHandler(XMLStreamConfig config) {
			super(config, XMLStream.Source.ReceivingEntity);
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			super.sessionOpened(session);
			((XMLStreamMinaConnection) getConnection(session)).setState(XMLStreamConnection.State.Connected);
			// Negotiation waits on the peer, so it runs on a thread of its own and never holds up
			// the workers that serve the other sessions.
			final Task negotiate = new Task(TaskType.Negotiate, session, null);
			// The Future from submit is discarded, so this catch is the only place a negotiation
			// failure gets logged.
			executorService.submit(new Runnable() {
				public void run() {
					try {
						negotiate.run();
					} catch (Exception e) {
						log.error("negotiation failed", e);
					}
				}
			});
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status)
				throws Exception {
			super.sessionIdle(session, status);
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			super.sessionClosed(session);
			// Queued like other tasks, so the handler hears of the disconnect only after earlier
			// tasks for this session are taken.
			if (!taskQueue.offer(new Task(TaskType.Disconnected, session, null))) {
				log.error("not enough system resources.");
			}
		}

		@Override
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			// The base has already offered the element to the session's receive queue, so each
			// element reaches that queue as well as, possibly, a task.
			super.messageReceived(session, message);
			// The cast assumes the codec delivers only XMLStreamElement objects; any other message
			// would throw ClassCastException here.
			XMLStreamElement element = (XMLStreamElement) message;
			// The close element is tested before names; elements with other names, such as
			// stream:error, reach the receive queue but no handler task.
			if (message instanceof XMLStreamClose) {
				// remote closed
				if (!taskQueue.offer(new Task(TaskType.RemoteClose, session, null))) {
					log.error("not enough system resources.");
				}
			} else if (element.getName().equalsIgnoreCase("request") ||
					element.getName().equalsIgnoreCase("response") ||
					element.getName().equalsIgnoreCase("iq")) {
				if (!taskQueue.offer(new Task(TaskType.IncomingData, session, element))) {
					log.error("not enough system resources.");
				}
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			super.exceptionCaught(session, cause);
			// Any exception MINA reports for a session closes its connection on a worker thread.
			if (!taskQueue.offer(new Task(TaskType.Close, session, null))) {
				log.error("not enough system resources.");
			}
		}
	}
	
	/**
	 * An element with children gets a separate stream error element written back; a childless one
	 * gets the error appended as a child and is echoed. Example: a bare request element comes back
	 * as a request holding the error element.
	 */
	private void handleHandlerException(XMLStreamElement element, IoSession session,
			Throwable cause) throws IOException {
		log.error("handle element exception", cause);
		if (element.hasChildren()) {
			XMLStreamConnection connection = XMLStreamMinaIoHandler.getConnection(session);
			XMLStreamError error = new XMLStreamError(XMLStreamError.ErrorCondition.InternalError, null);
			XMLStreamElement xse = connection.createStreamErrorElement(error);
			connection.getOutputStream().write(xse);
		} else {
			XMLStreamConnection connection = XMLStreamMinaIoHandler.getConnection(session);
			XMLStreamError error = new XMLStreamError(XMLStreamError.ErrorCondition.InternalError, null);
			XMLStreamElement xse = connection.createStreamErrorElement(error);
			((XMLStreamElementImpl) element).addChild(xse);
			connection.getOutputStream().write(element);
		}
	}
}
