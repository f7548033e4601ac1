/*
 * Adapts a MINA session to the stream I/O interface: writes hand elements to the session, whose
 * codec encodes them, while reads take decoded elements from a per-session queue kept by the IO
 * handler. A read waits at most five minutes for an element.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamIo;

import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IoSession;

final class XMLStreamIoMinaImpl implements XMLStreamIo {
	/**
	 * 300000 ms, five minutes, the longest a read waits.
	 */
	private static final long TIMEOUT = 300000L;
	private final IoSession session;

	XMLStreamIoMinaImpl(IoSession session) {
		this.session = session;
	}

	public void close() {
		// close(false) lets queued writes flush before the session closes, and the call then
		// blocks until closing completes.
		CloseFuture cf = this.session.close(false);
		cf.awaitUninterruptibly();
	}

	public boolean isConnected() {
		return this.session.isConnected();
	}

	public int available() {
		return XMLStreamMinaIoHandler.getQueue(this.session).size();
	}

	public XMLStreamElement read() throws InterruptedException {
		XMLStreamElement element = XMLStreamMinaIoHandler
				.getQueue(this.session).poll(TIMEOUT,
				TimeUnit.MILLISECONDS);
		// A timeout is reported as InterruptedException, so callers cannot tell it from a real
		// interrupt by type.
		if (element == null) {
			throw new InterruptedException("xml stream io read timeout.");
		}
		return element;
	}

	public void write(XMLStreamElement element) {
		this.session.write(element);
	}
}
