package edu.nornedor.cudb.buildcmds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class CcConfiguration 
{
	public String libType;
	public String optLevel;
	
	private static final String LIBTYPE_ELEM_NAME = "lib-type";
	private static final String OPTLEVEL_ELEM_NAME = "opt-level";
	
    /**
     * Only direct children count; unknown tags are skipped, and a repeated tag keeps its last
     * value.
     */
    public CcConfiguration(Element ccElem) throws SAXException 
	{
    	NodeList opts = ccElem.getChildNodes();
	    int optsNum = opts.getLength();
	    for (int optIdx = 0; optIdx < optsNum; ++optIdx) {
	        Node n = opts.item(optIdx);
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element)n;
	        	String elemName = e.getTagName();
	        	if (elemName.equals(LIBTYPE_ELEM_NAME)) {
	        		libType = Utilities.getTextContent(e);
	        	} else if (elemName.equals(OPTLEVEL_ELEM_NAME)) {
	        		optLevel = Utilities.getTextContent(e);
	        	}
	        }
	    }	    
	    // Checked after the loop, so either order of the two children is accepted.
	    if (libType == null) {
	    	throw new SAXException("CC configuration: missing lib-type");
	    }
	    if (optLevel == null) {
	    	throw new SAXException("CC configuration: missing opt-level");	    	
	    }
	}

	/**
	 * Children are written as lib-type then opt-level, which the constructor reads back in any
	 * order.
	 */
	public Element toDomElement(Document doc) {		
		Element res = doc.createElement("cc");
		
		Element libTypeElem = doc.createElement(LIBTYPE_ELEM_NAME);
        Text libTypeText = doc.createTextNode(libType);
        libTypeElem.appendChild(libTypeText);
        res.appendChild(libTypeElem);

        Element optLevelElem = doc.createElement(OPTLEVEL_ELEM_NAME);
        Text optLevelText = doc.createTextNode(optLevel);
        optLevelElem.appendChild(optLevelText);
        res.appendChild(optLevelElem);

		return res;
	}
}
