package cn.com.seltevo.wias.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 xml stream element is the modal of xml tag.

 */
public abstract class XMLStreamElement implements XMLStreamable{

	public static final String ID = "id";

	protected final String name;

	protected final String namespace;

	protected String value;

	/**
	 * Lookups through getChildren, hasChild and getChild read only this list, and only createChild
	 * adds to it, so they see only children created through createChild.
	 */
	protected List<XMLStreamElement> children;

	/**
	 * The name must be non-empty; both null and "" throw NullPointerException. The namespace may
	 * be null.
	 */
	protected XMLStreamElement(String name, String namespace) {
		if (StringUtils.isEmpty(name)) {
			throw new NullPointerException("XML Stream element can not has empty name.");
		}

		this.name = name;
		this.namespace = namespace;
		this.children = new ArrayList<XMLStreamElement>();
	}

	/**
	 get the name of this element.

	 @return String the tag's name
	 */
	public final String getName() {
		return this.name;
	}

	public final String getNamespace() {
		return this.namespace;
	}

	/**
	 get the value of this element

	 @return String the value of this element
	 @see #setValue(String)
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 set value of this element, for example, to specify the description of an error
	 node like &lt;error type="modify"&gt;&lt;not-authorized/&gt;&lt;"this is the value"&gt;&lt;/error&gt;.

	 @param value the value to be set
	 @see #getValue()
	 @see #setValueInternal(String)
	 */
	public void setValue(String value) {
		// The field is set before the subclass hook runs, so getValue already returns the new
		// value inside setValueInternal.
		this.value = value;
		setValueInternal(value);
	}

	/**
	 get all children of this element(not recursively resolve children)

	 @return Collection of children of current element.
	 */
	public final Collection<XMLStreamElement> getChildren() {
		return this.children;
	}

	/**
	 return if current element has children.

	 @return boolean if current has element.
	 */
	public final boolean hasChildren() {
		return !this.children.isEmpty();
	}

	/**
	 return true if a direct child of this element is named name.

	 @param name name of element to find
	 @return boolean if a direct child is named name.
	 */
	public boolean hasChild(String name){
		// Only direct children are checked, with a case-sensitive exact match. A null name returns
		// false.
		for(XMLStreamElement child : this.children){
			if(child.getName().equals(name)){
				return true;
			}
		}

		return false;
	}

	/**
	 find the first element named name anywhere under this element, depth first.

	 @param name name of element to find
	 @return XMLStreamElement the found element, null if none.
	 */
	public XMLStreamElement getChild(String name){
		// Depth-first pre-order search: each child is tested before its own subtree, and an
		// earlier sibling's subtree before later siblings. For <a><b><c/></b><c/></a>,
		// getChild("c") returns the c under b.
		XMLStreamElement target;

		for(XMLStreamElement child : this.children){
			if(child.getName().equals(name)){
				return child;
			}

			target = child.getChild(name);
			if(target != null){
				return target;
			}
		}

		return null;
	}

	/**
	 return if current element is a stream error.

	 @return boolean true if this element is a stream error or has one as direct child.
	 */
	public boolean isStreamError() {
		// Checks only this element and its direct children, while getStreamError searches at any
		// depth.
		return this.name.equals(XMLStreamError.NODE_NAME) || this.hasChild(XMLStreamError.NODE_NAME);
	}

	/**
	 return if current element has a application error.
	 <p/>
	 return true if there is a &lt;error&gt; right under the element.
	 @return boolean if current element has a application error.
	 @see #getApplicationError()
	 @see #hasChild(String)
	 */
	public boolean hasApplicationError() {
		// Only a direct error child counts here, whereas getApplicationError searches the whole
		// subtree and may find a deeper error even when this returns false.
		return this.hasChild(XMLStreamApplicationError.TagName);
	}

	/**
	 get application error of current element

	 @return XMLStreamApplicationError if a application error exist, null otherwise.
	 @see #hasApplicationError()
	 */
	public XMLStreamApplicationError getApplicationError() {
		XMLStreamElement element = this.getChild(XMLStreamApplicationError.TagName);
		if (element == null) {
			log.debug("application error not found.");
			return null;
		} else {
			// The first child of error is taken as the condition. An error with no children throws
			// NoSuchElementException, and an unknown condition name throws from parse.
			String scond = element.getChildren().iterator().next().getName();
			XMLStreamApplicationError.ErrorCondition condition = XMLStreamApplicationError.ErrorCondition.parse(scond);
			String description = null;
			if (element.hasChild(XMLStream.DescriptionNodeName)) {
				description = element.getChild(XMLStream.DescriptionNodeName).getValue();
			}
			// The type comes from the type attribute. A value that ErrorType.parse does not
			// recognise throws RuntimeException.
			XMLStreamApplicationError.ErrorType type = XMLStreamApplicationError.ErrorType.parse(element.getAttribute(XMLStreamApplicationError.TypeAttributeName));

			return new XMLStreamApplicationError(condition, type, description);
		}
	}

	/**
	 get underling stream error of current element.

	 @return XMLStreamError if a stream error exist, null otherwise.
	 @see #isStreamError()
	 */
	public XMLStreamError getStreamError() {
		XMLStreamElement element = this.name.equals(XMLStreamError.NODE_NAME) ? this : this.getChild(XMLStreamError.NODE_NAME);
		if (element == null) {
			log.debug("stream error not found.");
			return null;
		} else {
			// Same rule as for application errors: the first child is the condition, and parse
			// throws on an unknown name.
			String scond = element.getChildren().iterator().next().getName();
			XMLStreamError.ErrorCondition condition = XMLStreamError.ErrorCondition.parse(scond);
			String description = null;
			if (element.hasChild(XMLStream.DescriptionNodeName)) {
				description = element.getChild(XMLStream.DescriptionNodeName).getValue();
			}

			return new XMLStreamError(condition, description);
		}
	}

	/**
	 set value of current element.

	 @param value the value to be set.
	 @see #setValue(String)
	 */
	protected abstract void setValueInternal(String value);

	/**
	 add a child to current element.

	 @param child child to be added
	 @see #createChild(String, String)
	 */
	protected abstract void addChild(XMLStreamElement child);

	/**
	 create a new instance of XMLStreamElement.

	 @param name      name of the element
	 @param namespace namespace of the element, maybe null
	 @return XMLStreamElement the created element.
	 @see #createChild(String, String)
	 */
	protected abstract XMLStreamElement create(String name, String namespace);

	/**
	 get the value of specified attribute of the element.

	 @param name name of the attribute
	 @return String the value of the attribute
	 @see #setAttribute(String, String)
	 */
	public abstract String getAttribute(String name);

	/**
	 return if current element has the specified attribute.

	 @param name name of the attribute
	 @return boolean true if current element has the attribute as specified name
	 @see #getAttribute(String)
	 */
	public abstract boolean hasAttribute(String name);

	/**
	 set value of the attribute.

	 @param name  name of the attribute
	 @param value value of the attribute
	 @see #getAttribute(String)
	 */
	public abstract void setAttribute(String name, String value);

	/**
	 sub(or level-2) element usually used as a medium to exchange stream information.
	 <pre>
	 for example, add a info tag with value "this is the info" looks like::<br>
	 &lt;stream:info&gt; &lt;description&gt;this is the info&lt;/description&gt;&lt;/stream:info&gt;.
	 </pre>

	 <p/>

	 @param name  name of the tag
	 @param value value of the tag
	 */
	public abstract void addDescription(String name, String value);

	@Override
	public String toString() {
		return this.getXmlString();
	}

	/**
	 create a child element and attach it as the child of current Element.

	 @param name      name of the child element.
	 @param namespace namespace of the child element.
	 @return XMLStreamElement created element.
	 @see #create(String, String)
	 @see #addChild(cn.com.seltevo.wias.protocol.XMLStreamElement)
	 */
	public final XMLStreamElement createChild(String name, String namespace) {
		// The child must reach both the local list, which all lookups read, and the subclass's own
		// tree through addChild.
		XMLStreamElement child = this.create(name, namespace);
		this.children.add(child);
		this.addChild(child);

		return child;
	}

	/**
	 create a application error element, application error element is a node
	 like &lt;error type="cancel"&gt;&lt;forbidden/&gt;&lt;/error&gt;

	 @param error application error element to be created.
	 @return XMLStreamElement created application error element.
	 @see #setValue(String)
	 @see #hasApplicationError()
	 */
	public final XMLStreamElement createApplicationError(XMLStreamApplicationError error) {
		// The error element gets no namespace; only the condition child carries
		// XMLStreamApplicationError.Namespace. The description is not written here.
		XMLStreamElement child = this.createChild(XMLStreamApplicationError.TagName, null);
		child.setAttribute(XMLStreamApplicationError.TypeAttributeName, error.getType().getName());
		child.createChild(error.getCondition().getName(), XMLStreamApplicationError.Namespace);

		return child;
	}

	private static final Logger log = LoggerFactory.getLogger(XMLStreamElement.class);
}
