/*
 * Adds an auth child with no namespace under the given root and sets its username, password and
 * pathdata attributes from the first three values, in that order.
 */
package com.seltevo.portalclient2.element;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

public class AuthElement extends ElementMaker {
    
    private static final String usernameAttr = "username";
    private static final String passwordAttr = "password";
    private static final String pathdataAttr = "pathdata";
    
    private static final String name = "auth";
    private static final String xmlns = null;
    
    @Override
    XMLStreamElement makeChild(XMLStreamElement root) {
        return root.createChild(name, xmlns);
    }

    @Override
    void setAttributes(XMLStreamElement child, String[] values) {
        // With fewer than three values no attribute is set, and values past the third are ignored.
        if (values.length >= 3) {
            child.setAttribute(usernameAttr, values[0]);
            child.setAttribute(passwordAttr, values[1]);
            child.setAttribute(pathdataAttr, values[2]);
        }
    }

}
