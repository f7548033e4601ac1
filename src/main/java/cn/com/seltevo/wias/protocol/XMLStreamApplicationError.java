package cn.com.seltevo.wias.protocol;

/**
 application error should be included in a iq response.
 <p/>
making the global error element purely protocol-agnostic.

 <pre>
 &lt;iq type='result' id='item62'&gt;
 <b>&lt;error type='cancel'&gt;</b>
 <b>&lt;forbidden/&gt;</b>
 <b>&lt;text&gt;&lt;justSOaMEMOREINFO&gt;&lt;text&gt;&lt;/error&gt;</b>
 &lt;/iq>
 </pre>

 <p/>
application error MUST has a type which indicates general condition, the types are:<br>
 <ul>
 <li><b>auth</b>: retry error with authentication credentials</li>
 <li><b>modify</b>: retry error with modified data</li>
 <li><b>cancel</b>: do not retry</li>
 <li><b>continue</b>: informational only, not error</li>
 <li><b>wait</b>: retry error after waiting for some time</li>
 </ul>

 */
public class XMLStreamApplicationError {

    /**
     tag name of iq error.
     */
    public static final String TagName = "error";

    /**
     * Namespace of the condition child only. createApplicationError creates the error element
     * itself with no namespace.
     */
    public static final String Namespace = "urn:ietf:params:xml:ns:iasp-error";

    public static final String TypeAttributeName = "type";

    /**
     * General retry condition, carried in the type attribute of the error element. getName returns
     * the exact value written on the wire.
     */
    public enum ErrorType {
        Auth("auth"),
        Modify("modify"),
        Cancel("cancel"),
        Continue("continue"),
        Wait("wait");

        private final String name;

        private ErrorType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches the wire name exactly, case-sensitive. An unknown or null name throws
         * RuntimeException instead of returning null, so callers parsing received elements must be
         * prepared for it.
         */
        public static ErrorType parse(String name) {
            for (ErrorType type : values()) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
            throw new RuntimeException(name + " is not a valid application error type.");
        }
    }

    /**
     * Specific condition, written as the first child element of error, named by getName and placed
     * in the Namespace namespace.
     */
    public enum ErrorCondition {
        BadRequest("bad-request"),
        Conflict("conflict"),
        FeatureNotImplmented("feature-not-implemented"),
        Forbidden("forbidden"),
        InternalServerError("internal-server-error"),
        ItemNotFound("item-not-found"),
        NotAllowed("not-allowed"),
        NotAuthorized("not-authorized"),
        PolicyViolation("policy-violation"),
        ResourceConstraint("resource-constraint"),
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
         * Exact match on the wire name. An unknown or null name throws RuntimeException.
         */
        public static ErrorCondition parse(String name) {
            for (ErrorCondition cond : values()) {
                if (cond.getName().equals(name)) {
                    return cond;
                }
            }
            throw new RuntimeException(name + " is not a valid application error condition.");
        }
    }

    private final ErrorCondition condition;

    private final ErrorType type;

    /**
     * May be null when the received error element had no text child; toString then prints "null".
     */
    private String description;

    public XMLStreamApplicationError(ErrorCondition condition, ErrorType type, String description) {
        this.condition = condition;
        this.type = type;
        this.description = description;
    }

    public ErrorCondition getCondition() {
        return condition;
    }

    public ErrorType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Application error, type: " + type.getName() + ", condition: " + condition.getName() + ", description: " + description + ".";
    }

}
