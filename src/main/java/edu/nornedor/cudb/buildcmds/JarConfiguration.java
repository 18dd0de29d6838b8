/*
 * Marks a jar target, which gets a build.xml and doxy.cfg; LibExeConfiguration parses its
 * dependency lists.
 */
package edu.nornedor.cudb.buildcmds;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class JarConfiguration extends LibExeConfiguration
{
    public JarConfiguration(Element node) throws DOMException, SAXException
    {
	super(node);
    } // JarConfiguration(Element)
    
}
