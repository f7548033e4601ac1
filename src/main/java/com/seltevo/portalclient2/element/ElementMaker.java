/*
 * getElement creates a child of root through makeChild, then passes it to setAttributes, and
 * returns it.
 */
package com.seltevo.portalclient2.element;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

public abstract class ElementMaker {
    
    public XMLStreamElement getElement(XMLStreamElement root, String[] values) {
        XMLStreamElement child = makeChild(root);
        setAttributes(child, values);
        return child;
    }
    
    /**
     * Both hooks are package-private, so only subclasses in this package can implement them.
     */
    abstract XMLStreamElement makeChild(XMLStreamElement root);
    
    abstract void setAttributes(XMLStreamElement child, String[] values);

}
