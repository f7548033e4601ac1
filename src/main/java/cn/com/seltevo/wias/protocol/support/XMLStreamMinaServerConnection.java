/*
 * Server side of an XML stream connection: negotiation offers the configured features one per
 * round, and the peer's reply to each must be accepted. The constructor splits the features into a
 * required list and an optional list, and serverNegotiate removes each feature as it sends it. A
 * connection's lists therefore shrink to empty as negotiation runs. negotiate reports failures to
 * the peer as stream error elements, and closeInternal sends the closing element before closing
 * both streams.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLStreamMinaServerConnection extends XMLStreamMinaConnection {
	private static final Logger log = LoggerFactory.getLogger(XMLStreamMinaServerConnection.class);
	/**
	 * Filled in configuration order, so features are offered in that order within each list.
	 */
	private final List<XMLStreamFeature> requiredFeatures = new ArrayList<XMLStreamFeature>();
	private final List<XMLStreamFeature> otherFeatures = new ArrayList<XMLStreamFeature> ();

	XMLStreamMinaServerConnection(XMLStreamConfig config, XMLStreamIoMinaImpl io,
			XMLStream.Source source) throws Exception {
		super(config, io, source);
		for (XMLStreamFeature feature : config.getFeatures()) {
			if (feature.isRequired()) {
				requiredFeatures.add(feature);
			} else {
				otherFeatures.add(feature);
			}
		}
	}

	private void sendFeature(XMLStreamFeature feature) throws IOException {
		log.debug("sending feature: " + feature.getName() + ".");
		XMLStreamElement features = new XMLStreamElementImpl(
				receivingStream, "stream:features", null);
		XMLStreamElement ft = XMLStreamFeature.createFeatureElement(
				receivingStream, feature);
		features.getChildren().add(ft);
		((XMLStreamElementImpl) features).addChild(ft);
		receivingStream.getHead()
				.addChild(features);
		outputStream.write(features);
	}

	@Override
	protected boolean negotiate() throws IOException {
		// False covers a peer that rejects a feature as well as an interruption or IO error; the
		// server's Negotiate task then skips handleConnected.
		boolean negotiated = false;
		try {
			try {
				if (serverNegotiate()) {
					negotiated = true;
				}
			} catch (InterruptedException ie) {
				log.error("negotiation interrupted.", ie);
				XMLStreamError timeout = new XMLStreamError(XMLStreamError.ErrorCondition.ConnectionTimeout, null);
				XMLStreamElement xse = createStreamErrorElement(timeout);
				getOutputStream().write(xse);
			}
		} catch (IOException e) {
			log.error("Negotiation failed", e);
			XMLStreamError error = new XMLStreamError(XMLStreamError.ErrorCondition.InternalError, null);
			XMLStreamElement xse = createStreamErrorElement(error);
			getOutputStream().write(xse);
		}
		return negotiated;
	}

	@Override
	protected void closeInternal() throws IOException {
		try {
			// The closing element is sent only while connected; a failed write is logged at debug
			// level, and the finally block still closes both streams.
			if (isConnected()) {
				outputStream.write(new XMLStreamClose(receivingStream));
			}
		} catch (IOException ioe) {
			log.debug("Close xml stream error", ioe);
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	private boolean handleResponse(XMLStreamElement element,
			XMLStreamFeature feature) {
		// feature.handle decides whether the peer's response shows the feature applied; false
		// makes serverNegotiate return false.
		if (!feature.handle(this, element)) {
			log.debug("failed to handle feature: " + feature.getName());
			return false;
		} else {
			// feature done.
			if (feature.isRequired()) {
				requiredFeatures.remove(feature);
			} else {
				otherFeatures.remove(feature);
			}
			return true;
		}
	}

	/**
	 * Each pass reads a new peer stream head and answers with this side's head. It then sends
	 * the next required feature, else the next optional one, and once none is left, empty
	 * features, which end negotiation. Returns false as soon as the peer fails a feature.
	 */
	protected boolean serverNegotiate() throws IOException,
			InterruptedException {
		do {
			// Computed before this round reads anything, so it reflects the features left after
			// the previous round.
			boolean emptyFeatures = requiredFeatures.isEmpty() && otherFeatures.isEmpty();
			XMLStreamElement remoteHead = inputStream.read();
			log.debug("Received remote head: " + remoteHead);
			// Each round the peer's new head becomes the sending stream's head, and this side's
			// head is written back in reply.
			sendingStream.resetHead(((XMLStreamElementImpl) remoteHead).element);
			outputStream.write(receivingStream.getHead());
			// A 50 ms pause between the head and the features; an interrupt here ends negotiation
			// with a timeout error.
			Thread.sleep(50);
			if (emptyFeatures) {
				log.debug("sending empty features.");
				XMLStreamElement features = new XMLStreamElementImpl(
						receivingStream, "stream:features", null);
				receivingStream.getHead()
						.addChild(features);
				outputStream.write(features);
				// Example with one required feature R and one optional O: round one sends R, round
				// two sends O, and round three sends empty features and returns true, after three
				// peer heads.
				return true;
			} else {
				if (requiredFeatures.isEmpty()) {
					// all required features done, handle the next other feature, one a round as the
					// client starts a new round after echoing each features element
					if (!otherFeatures.isEmpty()) {
						XMLStreamFeature feature = otherFeatures.remove(0);
						sendFeature(feature);
						XMLStreamElement response = inputStream.read();
						if (!handleResponse(response, feature)) {
							log.debug("client failed to apply feature:"
									+ feature.getName());
							return false;
						}
						// Accepted responses are recorded under this side's head, in whose document
						// the parser built them.
						receivingStream.getHead().addChild(response);
					}
				} else {
					// Removed before sending, so a rejected feature is not offered again.
					XMLStreamFeature required = requiredFeatures.remove(0);
					sendFeature(required);
					XMLStreamElement response = inputStream.read();
					if (!handleResponse(response, required)) {
						log.debug("client failed to apply feature:"
								+ required.getName());
						return false;
					}
					receivingStream.getHead().addChild(response);
				}
			}
		} while (true);
	}
}
