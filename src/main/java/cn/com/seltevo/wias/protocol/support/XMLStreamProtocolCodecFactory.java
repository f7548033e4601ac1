package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamable;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every session gets the same encoder and decoder instances, with all text read and written as
 * UTF-8.
 */
final class XMLStreamProtocolCodecFactory implements ProtocolCodecFactory {

    private final static Logger log = LoggerFactory.getLogger(XMLStreamProtocolCodecFactory.class);

    static final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
    static final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();

    private final static ProtocolEncoder protoEncoder = new XMLStreamEncoder();
    private final static ProtocolDecoder protoDecoder = new XMLStreamDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession ioSession) throws Exception {
        return protoEncoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession ioSession) throws Exception {
        return protoDecoder;
    }

    private static class XMLStreamDecoder extends CumulativeProtocolDecoder {

        @Override
        protected boolean doDecode(IoSession ioSession, IoBuffer ioBuffer, ProtocolDecoderOutput protocolDecoderOutput)
                throws Exception {

            boolean gotCompleteMessage = false;

            // The session must carry an XMLStreamConnection under this key before any data is
            // decoded, or decoding fails here.
            XMLStreamConnection xmlStreamConnection = (XMLStreamConnection) ioSession.getAttribute("xml-stream:connection");
            if (xmlStreamConnection == null) {
                throw new IllegalStateException("stream connection not found in io session.");
            }

            int length = ioBuffer.remaining();
            // All remaining bytes are consumed and decoded as one UTF-8 fragment.
            String xmlFragment = ioBuffer.getString(length, decoder);

            log.debug("parsing xml: " + xmlFragment);

            XMLStreamElement xmlStreamElement = null;
            xmlStreamElement = XMLStreamParser.parseXmlStreamElement(xmlStreamConnection, xmlFragment);

            // Returning true after consuming the whole buffer means the full buffer has become one
            // element.
            if (xmlStreamElement != null) {
                protocolDecoderOutput.write(xmlStreamElement);
                gotCompleteMessage = true;
            } else {
                // incomplete element: rewind and wait for more data
                ioBuffer.rewind();
            }

            return gotCompleteMessage;
        }
    }

    private static class XMLStreamEncoder extends ProtocolEncoderAdapter {

        @Override
        public void encode(IoSession ioSession, Object o, ProtocolEncoderOutput protocolEncoderOutput) throws Exception {

            // Nothing is written for null or other objects; the message is silently dropped.
            if (o == null || !(o instanceof XMLStreamable)) {
                log.debug("Encoding non-xml-stream-able object, dropped.");
                return;
            }

            String xmlFragment = XMLStreamable.class.cast(o).getXmlString();

            // The character count is only a starting capacity: "<a/>" fits in 4 bytes, but one
            // Chinese character needs 3.
            IoBuffer ioBuffer = IoBuffer.allocate(xmlFragment.length());
            // UTF-8 may need more bytes than there are characters
            ioBuffer.setAutoExpand(true);
            ioBuffer.putString(xmlFragment, encoder);
            // Flip limits the buffer to the bytes written and reads from the start.
            ioBuffer.flip();

            protocolEncoderOutput.write(ioBuffer);
        }
    }

}
