/*
 * Holds the state and lifecycle shared by stream connections: each connection owns one I/O
 * channel, input and output element streams over it, and two stream documents, one for what it
 * sends and one for what it receives. open and close run under one lock and move the state from
 * Unspecified through Connected and Opened to Disconnecting and Disconnected. The protocol
 * exchange itself is left to the subclass's negotiate and closeInternal.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLInputStream;
import cn.com.seltevo.wias.protocol.XMLOutputStream;
import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamError;
import cn.com.seltevo.wias.protocol.XMLStreamIo;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class XMLStreamMinaConnection implements XMLStreamConnection {
	private static final Logger log = LoggerFactory
			.getLogger(XMLStreamMinaConnection.class);
	/**
	 * Serializes open and close so a close cannot interleave with a running negotiation; setState
	 * does not take this lock.
	 */
	private final Object lock = new Object();
	private final XMLStreamIo io;
	private final XMLStream.Source source;
	protected final XMLInputStream inputStream;
	protected final XMLOutputStream outputStream;
	protected XMLStreamImpl sendingStream;
	protected XMLStreamImpl receivingStream;
	private XMLStreamConnection.State state;

	XMLStreamMinaConnection(XMLStreamConfig config,
			XMLStreamIo io, XMLStream.Source source)
			throws Exception {
		this.io = io;
		this.source = source;
		this.inputStream = new XMLInputStreamImpl(io);
		this.outputStream = new XMLOutputStreamImpl(io);
		// Both streams use the same config, so both heads start with this side's from, version and
		// language; the receiving head is replaced once the peer's head arrives.
		this.sendingStream = new XMLStreamImpl(config,
				XMLStream.Source.SendingEntity);
		this.receivingStream = new XMLStreamImpl(config,
				XMLStream.Source.ReceivingEntity);
		this.state = XMLStreamConnection.State.Unspecified;
	}

	public XMLStreamConnection.State getState() {
		return this.state;
	}

	public void setState(XMLStreamConnection.State state) {
		this.state = state;
	}

	public XMLStream.Source getSource() {
		return this.source;
	}

	public XMLStream getSendingStream() {
		return this.sendingStream;
	}

	public XMLStream getReceivingStream() {
		return this.receivingStream;
	}

	public XMLInputStream getInputStream() {
		return this.inputStream;
	}

	public XMLOutputStream getOutputStream() {
		return this.outputStream;
	}

	public boolean isConnected() {
		return this.io.isConnected();
	}

	public XMLStreamElement createStreamErrorElement(XMLStreamError cause) {
		// The error element uses the receiving stream's Document but is not attached to it; the
		// caller decides where it goes.
		XMLStreamElementImpl element = new XMLStreamElementImpl(
				(XMLStreamImpl) getReceivingStream(), "stream:error",
				null);
		String condition = cause.getCondition().getName();
		// The condition's name becomes the tag of an empty child in the streams error namespace; a
		// non-empty description follows as a text child in that namespace.
		element.createChild(condition, "urn:ietf:params:xml:ns:iasp-streams");
		String description = cause.getDescription();
		if (!StringUtils.isEmpty(description)) {
			element.addDescription(description,
					"urn:ietf:params:xml:ns:iasp-streams");
		}
		return element;
	}

	public boolean open() throws IOException {
		log.debug(this.source.name() + " opening...");
		synchronized (this.lock) {
			// Connected marks negotiation in progress; if negotiate fails or throws, the state
			// stays Connected.
			this.state = XMLStreamConnection.State.Connected;
			boolean opened;
			if (!negotiate()) {
				opened = false;
			} else {
				this.state = XMLStreamConnection.State.Opened;
				opened = true;
			}
			return opened;
		}
	}

	public void close() throws IOException {
		synchronized (this.lock) {
			this.state = XMLStreamConnection.State.Disconnecting;
			// closeInternal runs while the I/O is still open, since it exchanges close elements
			// over it; if it throws, io.close is skipped and the state stays Disconnecting.
			closeInternal();
			this.io.close();
			this.state = XMLStreamConnection.State.Disconnected;
		}
		log.debug(this.source.name() + " closed.");
	}

	protected abstract void closeInternal() throws IOException;

	protected abstract boolean negotiate() throws IOException;
}
