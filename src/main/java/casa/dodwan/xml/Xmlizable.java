package casa.dodwan.xml;

/**
 * Objects that can be converted to and from an XmlElement.
 */
public interface Xmlizable {

	/**
	 * Implementations fill this object from the given element.
	 */
	public void fromXmlElement(XmlElement xmlElement_) throws Exception ;

	public XmlElement toXmlElement() ;

}
