/*
 * Marks a library target; CreateDeps gives libraries runtests and apidocs targets beyond those of
 * executables.
 */
package edu.nornedor.cudb.buildcmds;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LibraryConfiguration extends LibExeConfiguration
{
    public LibraryConfiguration(Element node) throws DOMException, SAXException
    {
	super(node);
    } // LibraryConfiguration(Element)
    
}
