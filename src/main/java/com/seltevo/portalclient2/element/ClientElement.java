/*
 * Adds a client child with no namespace under the given root and sets its version and terminal
 * attributes from values[0] and values[1].
 */
package com.seltevo.portalclient2.element;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

public class ClientElement extends ElementMaker {
    
    private static final String versionAttr = "version";
    private static final String terminalAttr = "terminal";
    
    private static final String name = "client";
    private static final String xmlns = null;
    
    @Override
    XMLStreamElement makeChild(XMLStreamElement root) {
        return root.createChild(name, xmlns);
    }

    @Override
    void setAttributes(XMLStreamElement child, String[] values) {
        // With fewer than two values the child is returned without attributes, and extra values
        // are ignored.
        if (values.length >= 2) {
            child.setAttribute(versionAttr, values[0]);
            child.setAttribute(terminalAttr, values[1]);
        }
    }
}
