/*
 * Holds a build target's name and directory. They can be set directly or read from an XML element,
 * where the tag is the name and the dir attribute is the directory. Subclasses build on this
 * shared pair.
 */
package edu.nornedor.cudb.buildcmds;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class TargetConfiguration {

  private static final String DIR_ATTR_NAME = "dir";

  private String name;
  private String dirName;

  protected TargetConfiguration(String targetName, String targetDir) {
    name = targetName;
    dirName = targetDir;
  }

  protected TargetConfiguration(Element node)
      throws DOMException, SAXException {
    name = node.getTagName();
    dirName = node.getAttribute(DIR_ATTR_NAME);

    if (name == null) {
      throw new SAXException("Target name expected");
    }

    // getAttribute gives "" for a missing attribute, never null.
    if (!node.hasAttribute(DIR_ATTR_NAME)) {
      throw new SAXException("Target directory expected");
    }
  }

  public String getName() {
    return name;
  }

  public String getDir() {
    return dirName;
  }

  /**
   * This is the inverse of the Element constructor. The tag is the target name, so createElement
   * throws DOMException if the name is not a valid XML name.
   */
  public Element toDomElement(Document doc)
      throws DOMException {
    Element res = doc.createElement(name);
    res.setAttribute(DIR_ATTR_NAME, dirName);

    return res;
  }
}
