package edu.nornedor.cudb.buildcmds;

import java.util.HashSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class LibExeConfiguration extends TargetConfiguration
{
    /**
     * List of the local dependencies of this library/application.  These are the
     * names of the other local libraries this library/application depends on.
     */
    public HashSet localDeps;
    /** List of the external dependencies of this library/application.  These are
     * the names of the other external libraries this library/application depends
     * on.
     */
    public HashSet extDeps;
    /**
     * List of the local jar dependencies of this library/application.  These are
     * the names of the local jar files this library/application depends on.
     */
    public HashSet localJarDeps;
    /**
     * List of the external jar dependencies of this library/application.  These
     * are the names of the external jar files this library/application depends
     * on.
     */
    public HashSet extJarDeps;

    /** Names of the XML elements */
    private static final String LOCALDEPS_ELEM_NAME = "deps-local";
    private static final String EXTDEPS_ELEM_NAME = "deps-ext";
    private static final String LOCALJARS_ELEM_NAME = "jar-deps-local";
    private static final String EXTJARS_ELEM_NAME = "jar-deps-ext";
    

    public LibExeConfiguration(Element node) throws DOMException, SAXException
    {
	super(node);
	localDeps = new HashSet();
	extDeps = new HashSet();
	extJarDeps = new HashSet();
	localJarDeps = new HashSet();

	// getElementsByTagName searches all descendants, not only direct children, so a nested element
	// with one of these names also counts toward the at-most-one limit.
	NodeList localDepsElems = node.getElementsByTagName(LOCALDEPS_ELEM_NAME);
	NodeList extDepsElems = node.getElementsByTagName(EXTDEPS_ELEM_NAME);
	NodeList localJarDepsElems = node.getElementsByTagName(LOCALJARS_ELEM_NAME);
	NodeList extJarDepsElems = node.getElementsByTagName(EXTJARS_ELEM_NAME);

	// Validation
	if (localDepsElems.getLength() > 1)
	    throw new SAXException(getName() + "  configuration: expected at most one " +
				   LOCALDEPS_ELEM_NAME);
	if (extDepsElems.getLength() > 1)
	    throw new SAXException(getName() + "  configuration: expected at most one " +
				   EXTDEPS_ELEM_NAME);
	if (localJarDepsElems.getLength() > 1)
	    throw new SAXException(getName() + "  configuration: expected at most one " +
				   LOCALJARS_ELEM_NAME);
	if (extJarDepsElems.getLength() > 1)
	    throw new SAXException(getName() + "  configuration: expected at most one " +
				   EXTJARS_ELEM_NAME);
	    
	// Each list element is optional. When it is absent, its set stays empty rather than null, so
	// callers can iterate without checks.
	if (localDepsElems.getLength() == 1)
	    Utilities.parseNameList((Element) localDepsElems.item(0), localDeps);
	    
	if (extDepsElems.getLength() == 1)
	    Utilities.parseNameList((Element) extDepsElems.item(0), extDeps);

	if (localJarDepsElems.getLength() == 1)
	    Utilities.parseNameList((Element) localJarDepsElems.item(0), localJarDeps);
	    
	if (extJarDepsElems.getLength() == 1)
	    Utilities.parseNameList((Element) extJarDepsElems.item(0), extJarDeps);
    } // LibExeConfiguration(Element)
    
    /**
     * Returns the XML elements that correspond to this instance.  These
     * elements are correctly linked in a document with the DOM API, but they
     * are independent of any other parent structures that may exist in that way.
     * @param doc the parent document to be used when creating the DOM elements
     * @throws DOMException 
     */
    @Override
    public Element toDomElement(Document doc) throws DOMException
    {
	// All four list elements are written even when their sets are empty, and the constructor
	// accepts that since each appears at most once. Names follow HashSet iteration order.
	Element res = super.toDomElement(doc);
	    
	// Local dependencies
	Text ltext = doc.createTextNode(Utilities.getNameList(localDeps.iterator()));
	Element lelem = doc.createElement(LOCALDEPS_ELEM_NAME);
	lelem.appendChild(ltext);
	res.appendChild(lelem);
    
	// External dependencies
	Text etext = doc.createTextNode(Utilities.getNameList(extDeps.iterator()));
	Element eelem = doc.createElement(EXTDEPS_ELEM_NAME);
	eelem.appendChild(etext);
	res.appendChild(eelem);

	// Local jar dependencies
	Text ljtext = doc.createTextNode(Utilities.getNameList(localJarDeps.iterator()));
	Element ljelem = doc.createElement(LOCALJARS_ELEM_NAME);
	ljelem.appendChild(ljtext);
	res.appendChild(ljelem);

	// External jar dependencies
	Text ejtext = doc.createTextNode(Utilities.getNameList(extJarDeps.iterator()));
	Element ejelem = doc.createElement(EXTJARS_ELEM_NAME);
	ejelem.appendChild(ejtext);
	res.appendChild(ejelem);
	
	return res;
    } // method toDomElement

}
