/*
 * Implements the client side of stream setup and teardown. Negotiation sends the client's head,
 * adopts the id and head the server returns, reads the server's feature list and echoes back each
 * feature it accepts, repeating until the server sends an empty list. A required starttls or ssl
 * feature is refused, which ends negotiation with failure, while optional features are all
 * accepted. Closing sends a stream close and waits for one element in reply before closing both
 * streams.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamElement;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLStreamMinaClientConnection extends XMLStreamMinaConnection {
	private static final Logger log = LoggerFactory
			.getLogger(XMLStreamMinaClientConnection.class);

	XMLStreamMinaClientConnection(XMLStreamConfig config,
			XMLStreamIoMinaImpl io, XMLStream.Source source) throws Exception {
		super(config, io, source);
	}

	private boolean isFeatureRequired(XMLStreamElement feature) {
		// A feature counts as required when it has a "required" child, the marker XMLStreamFeature
		// adds.
		return feature.hasChild("required");
	}

	private boolean isFeaturesEmpty(XMLStreamElement features) {
		return features.getChildren().isEmpty();
	}

	private boolean applyFeatureIfAvailable(XMLStreamElement feature) {
		return true;
	}

	private boolean applyRequiredFeature(XMLStreamElement feature) {
		boolean applied = true;
		String name = feature.getName();
		// Required features with any other name count as applied and are echoed like the rest.
		if (name.equals("starttls")) {
			applied = starttls();
		} else if (name.equals("ssl")) {
			// like starttls, not available on this client
			applied = false;
		}
		return applied;
	}

	private boolean starttls() {
		return false;
	}

	protected boolean negotiate() throws IOException {
		try {
			return clientNegotiate();
		} catch (InterruptedException e) {
			log.error("negotiation interrupted.", e);
		}
		return false;
	}

	protected void closeInternal() throws IOException {
		try {
			// The close exchange is skipped once the session is gone, but the finally block closes
			// both streams either way.
			if (isConnected()) {
				this.outputStream.write(new XMLStreamClose(this.sendingStream));
				// Waits for the peer's reply, up to the read timeout, before the streams are
				// closed.
				this.inputStream.read();
			}
		} catch (IOException ioe) {
			log.debug("Close xml stream error", ioe);
		} catch (InterruptedException ie) {
			log.debug("close stream interrupted", ie);
		} finally {
			this.outputStream.close();
			this.inputStream.close();
		}
	}

	protected boolean clientNegotiate() throws IOException, InterruptedException {
		while (true) {
			// Each round resends the client head, so after every echoed feature set the stream
			// starts over and the server answers with a new head and feature list.
			this.outputStream.write(this.sendingStream.getHead());
			XMLStreamElement remoteHead = this.inputStream.read();
			if (remoteHead.hasAttribute(XMLStreamHead.ID)) {
				this.sendingStream.setId(remoteHead
						.getAttribute(XMLStreamHead.ID));
				this.receivingStream.setId(remoteHead
						.getAttribute(XMLStreamHead.ID));
			}
			// The id is set first because the rebuilt head takes its id attribute from the
			// receiving stream's id.
			this.receivingStream.resetHead(((XMLStreamElementImpl) remoteHead).element);
			XMLStreamElement features = this.inputStream.read();
			// Attaching the features under the received head records them in the receiving
			// stream's document.
			this.receivingStream.getHead().addChild(features);
			// An empty features element means nothing is left to negotiate; this is the only way
			// the loop ends with success.
			if (isFeaturesEmpty(features)) {
				return true;
			}
			for (XMLStreamElement feature : features.getChildren()) {
				if (isFeatureRequired(feature)) {
					if (!applyRequiredFeature(feature)) {
						log.debug("Failed to apply required feature.");
						return false;
					}
					// An applied feature is written back to the server as the client's acceptance.
					this.outputStream.write(feature);
					continue;
				}
				if (!applyFeatureIfAvailable(feature)) {
					log.debug("error occurred when apply non-required feature.");
					return false;
				}
				this.outputStream.write(feature);
			}
			// Each element must arrive on its own, so, as the server does between its head and
			// features, the echo gets a moment before the next head follows it.
			Thread.sleep(50);
		}
	}
}
