package cn.com.seltevo.wias.protocol;

/**
 represent the pure(at application layer) connection between iasp sessions.

 */
public interface XMLStreamIo {

    /**
     method to get a stanza from the input stream. this method will block until one stanza has been read,
     the read stanza element will be an stream error if some problem occurs.

     @return XMLStreamElement incoming xml stanza element.
     @throws InterruptedException
     */
    XMLStreamElement read() throws InterruptedException;

    /**
     invoked when the class should write the specified stanza element.

     @param element the element to be written.
     */
    void write(XMLStreamElement element);

    /**
     close the input stream.
     */
    void close();

    /**
     the number of stanza's waiting in the input stream.

     @return int the number of stanza's remaining.
     */
    int available();

    /**
     return if the underling stream is still connected.

     @return boolean true if the stream is still valid.
     */
    boolean isConnected();
}
