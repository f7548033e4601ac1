/*
 * Adds a discovery child in the iasp-discovery namespace under the given root and gives it no
 * attributes.
 */
package com.seltevo.portalclient2.element;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

public class DiscoveryElement extends ElementMaker {
    
    private static final String name = "discovery";
    private static final String xmlns = "urn:ietf:params:xml:ns:iasp-discovery";
    
    @Override
    XMLStreamElement makeChild(XMLStreamElement root) {
        return root.createChild(name, xmlns);
    }

    @Override
    void setAttributes(XMLStreamElement child, String[] values) {
    }

}
