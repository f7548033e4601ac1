/*
 * Adds a pcwifi child in the iasp-pcwifi namespace under the given root and gives it no
 * attributes.
 */
package com.seltevo.portalclient2.element;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

public class PcwifiElement extends ElementMaker {
    
    private static final String name = "pcwifi";
    private static final String xmlns = "urn:ietf:params:xml:ns:iasp-pcwifi";
    
    @Override
    XMLStreamElement makeChild(XMLStreamElement root) {
        return root.createChild(name, xmlns);
    }

    @Override
    void setAttributes(XMLStreamElement child, String[] values) {
    }

}
