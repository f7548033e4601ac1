package cn.com.seltevo.wias.protocol;

import java.io.IOException;

/**
 handling connection errors and elements for iasp connection.

 */
public interface XMLStreamHandler {

    /**
     handle newly created iasp connection.

     @param connection the new connection.
     */
    void handleConnected(XMLStreamConnection connection) throws IOException;

    /**
     handle element on created connection.

     @param connection the connection element was received from.
     @param element    the element received from connection.
     */
    void handleElement(XMLStreamConnection connection, XMLStreamElement element) throws IOException;

    /**
     handle disconnected connection.

     @param connection the disconnected connection.
     */
    void handleDisconnected(XMLStreamConnection connection) throws IOException;
}
