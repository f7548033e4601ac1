package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamable;

import java.io.StringReader;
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
import org.xml.sax.InputSource;

/**
 * Every session gets the same encoder and decoder instances, with all text read and written as
 * UTF-8. Each call codes its text with a charset coder of its own, since those hold state.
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
            XMLStreamConnection xmlStreamConnection = (XMLStreamConnection) ioSession.getAttribute(XMLStreamMinaIoHandler.SESSION_XML_STREAM_CONNECTION);
            if (xmlStreamConnection == null) {
                throw new IllegalStateException("stream connection not found in io session.");
            }

            int start = ioBuffer.position();
            int length = ioBuffer.remaining();
            // All remaining bytes are decoded as one UTF-8 fragment, which may hold several elements.
            String xmlFragment = ioBuffer.getString(length, decoder.charset().newDecoder());

            log.debug("parsing xml: " + xmlFragment);

            XMLStreamElement xmlStreamElement = null;
            // The shortest prefix ending in '>' that parses is the first element. A prefix that is
            // well-formed but no element of the current state is dropped.
            String xml = null;
            int end = xmlFragment.indexOf('>');
            while (end >= 0) {
                xml = xmlFragment.substring(0, end + 1);
                xmlStreamElement = XMLStreamParser.parseXmlStreamElement(xmlStreamConnection, xml);
                if (xmlStreamElement != null || isWellFormed(xml)) {
                    break;
                }
                end = xmlFragment.indexOf('>', end + 1);
            }

            // Only the element's own bytes are consumed; the rest is decoded in the next round.
            if (end >= 0) {
                ioBuffer.position(start + xml.getBytes(decoder.charset()).length);
                if (xmlStreamElement != null) {
                    protocolDecoderOutput.write(xmlStreamElement);
                } else {
                    log.debug("unknown element dropped: " + xml);
                }
                gotCompleteMessage = true;
            } else {
                // incomplete element: rewind and wait for more data
                ioBuffer.position(start);
            }

            return gotCompleteMessage;
        }

        private static boolean isWellFormed(String xml) {
            try {
                XMLStreamParser.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
                return true;
            } catch (Exception e) {
                return false;
            }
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
            ioBuffer.putString(xmlFragment, encoder.charset().newEncoder());
            // Flip limits the buffer to the bytes written and reads from the start.
            ioBuffer.flip();

            protocolEncoderOutput.write(ioBuffer);
        }
    }

}
