package cn.com.seltevo.wias.protocol;

/**
 xml stream error represents a stream level error which will break/failed the current stream.

 stream error looks like:
 <pre><code>
 &lt;stream:error&gt;
 &lt;not-well-formed/&gt;
 &lt;/stream:error&gt;
 </code></pre>

 */
public class XMLStreamError {

	/**
	 node name of error element, this is the root element of all stream errors.
	 */
	public static final String NODE_NAME = "stream:error";

	/**
	 xmlns that all iasp defined errors should be assiciated.

	 */
	public static final String DEFINED_CONDITION_XMLNS = "urn:ietf:params:xml:ns:iasp-streams";

	/**
	 global stream error conditions defined in iasp.

	 */
	public enum ErrorCondition {
		/**
		 * Constant names and wire names differ in places, so convert only through getName and
		 * parse, never through name() or valueOf.
		 */
		BadFormat("bad-format"),
		BadNamespacePrefix("bad-namespace-prefix"),
		Conflict("conflict"),
		ConnectionTimeout("connection-timeout"),
		InternalError("internal-error"),
		InvalidFrom("invalid-from"),
		InnvalidNamespace("invalid-namespace"),
		InvalidXml("invalid-xml"),
		NotWellFormed("not-well-formed"),
		PolicyViolation("policy-violation"),
		Reset("reset"),
		ResourceConstraint("resource-constraint"),
		SystemShutdown("system-shutdown"),
		UnsupportedEncoding("unsupported-encoding"),
		UnsupportedFeature("unsupported-feature"),
		UnsupportedVersion("unsupported-version"),

		// following errors are extension of iasp.
		FeatureNotImplmented("feature-not-implemented"),
		ServiceUnavailable("service-unavailable"),
		UnexpectedRequest("unexpected-request");

		private final String name;

		private ErrorCondition(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Exact match on the wire name. An unknown or null name throws RuntimeException, which
		 * getStreamError lets propagate.
		 */
		public static ErrorCondition parse(String name) {
			for (ErrorCondition cond : values()) {
				if (cond.getName().equals(name)) {
					return cond;
				}
			}
			throw new RuntimeException("no such error condition matches: " + name + ".");
		}
	}

	private final ErrorCondition condition;

	/**
	 * May be null when the stream:error element had no text child.
	 */
	private final String description;

	public XMLStreamError(ErrorCondition condition, String description) {
		this.condition = condition;
		this.description = description;
	}

	public ErrorCondition getCondition() {
		return condition;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "xml stream error, condition: " + condition.getName() + ", description: " + description + ".";
	}


}
