/*
 * Marks an executable target; all parsing of its dependency lists from the XML element happens in
 * LibExeConfiguration.
 */
package edu.nornedor.cudb.buildcmds;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ExecutableConfiguration extends LibExeConfiguration
{
    public ExecutableConfiguration(Element node) throws DOMException, SAXException
    {
	super(node);
    } // ExecutableConfiguration(Element)
    
}
