package cn.com.seltevo.wias.protocol;

import java.io.IOException;

/**
 connection carrying the protocol which packaged in xml format.

 an IaspConnection has exact one sending and exact one receiving stream, both
 as representations of xml element as on the wire.
 */
public interface XMLStreamConnection {

	/**
	 state of a connection.
	 <p/>
	 different from the session's state, state of a connection is more a logical aspect to determine
	 if a message can be sent on the connection, since xml stream must be opened before sending message.
	 */
	public enum State {
		/**
		 * No state assigned yet. The remaining values are declared in lifecycle order: Connected
		 * (socket up), Opened (both stream heads exchanged, messages may be sent), Disconnecting,
		 * then Disconnected.
		 */
		Unspecified,

		/**
		 connection established, but not opened(no stream tag transfered yet).
		 */
		Connected,

		/**
		 connetcion opened, both side sent stream.
		 */
		Opened,

		/**
		 connection is shutting down.
		 */
		Disconnecting,

		/**
		 connecton has been closed.
		 */
		Disconnected
	};

	/**
	 return if the connection has been established, either the connection may not stay in open state, or
	 it could be closed by remote side unexpectedly.
	 */
	boolean isConnected();

	/**
	 open the connection, open a connection is to send stream head on the
	 sending stream.

	 @exception IllegalStateException if connection already opened.
	 */
	boolean open() throws IOException;

	/**
	 close underling XMLInputStream, XMLOutputStream, and XMLStreamHandler will be invoked with element.

	 @exception IOException
	 */
	void close() throws IOException;

	/**
	 get the underling xml input stream.

	 @return XMLInputStream the xml input stream.
	 */
	XMLInputStream getInputStream();

	/**
	 get the underling xml output stream.

	 @return XMLOutputStream the xml output stream.
	 */
	XMLOutputStream getOutputStream();

	/**
	 connection can have 2 roles:
	 <ul>
	 <li>acceptor, the connection has been accepted</li>
	 <li>connector, the connection has been initiated</li>
	 </ul>

	 this method will return the role of this connection.

	 @return Source role of the connection.
	 */
	XMLStream.Source getSource();

	/**
	 get the xml stream of sending entity.
	 <p/>
	 get the head element of sending stream can extract "from" and "version", which
	 indicates the sender of the stream and xml version.

	 @return XMLStream the sending stream.
	 */
	XMLStream getSendingStream();

	/**
	 get the xml stream of receiving entity, get the head element of receiving stream can get the "to",
	 the receiver who is expected to receive the stream, especially important if the service runs as an as-if-system services.

	 @return XMLStream the sending stream.
	 */
	XMLStream getReceivingStream();

	/**
	 create a stream error element with specified xml stream error.

	 @param error the stream error
	 @return XMLStreamElement the stream error element.
	 */
	XMLStreamElement createStreamErrorElement(XMLStreamError error);

	/**
	 return state of the connection.

	 @return State current state.
	 */
	State getState();
}
