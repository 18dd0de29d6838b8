/*
 * Moves simple values between XML elements and Java collections. Name lists travel as
 * comma-separated text: getNameList joins items, serializeSimpleMap writes them into child
 * elements, and parseNameList splits an element's text back into a Set.
 */
package edu.nornedor.cudb.buildcmds;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Utilities {

  /**
   * Only direct Text children count, so <a>x<b>y</b>z</a> gives "xz"; CDATA sections are skipped
   * too.
   */
  public static String getTextContent(Element elem) {
    NodeList children = elem.getChildNodes();
    int childrenNum = children.getLength();
    Node n;
    StringBuffer sb = new StringBuffer();

    for (int childIdx = 0; childIdx < childrenNum; childIdx++) {
      n = children.item(childIdx);
      if (n.getNodeType() == Node.TEXT_NODE) {
        sb.append(((Text) n).getData());
      }
    }

    return sb.toString();
  }

  public static void parseNameList(Element elem, Set out) {
    String text = getTextContent(elem);

    parseNameList(text, out);
  }

  public static void parseNameList(String nameList, Set out) {
    // Commas, spaces, tabs and newlines all separate names and empty tokens are dropped, so "a,
    // b,,c" adds a, b and c.
    StringTokenizer listTok = new StringTokenizer(nameList, ", \t\n");

    while (listTok.hasMoreTokens()) {
      out.add(listTok.nextToken());
    }
  }

  public static String getNameList(Iterator listIter) {
    return getNameList(listIter, "", "");
  }

  /**
   * Items are joined by a bare comma and each is wrapped in prefix and suffix, so [a, b] with "-"
   * and "+" gives "-a+,-b+".
   */
  public static String getNameList (Iterator listIter, String prefix, String suffix) {
    int prefixLen = prefix.length();
    int suffixLen = suffix.length();
    StringBuffer sb = new StringBuffer();

    while (listIter.hasNext()) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      if (prefixLen > 0) {
        sb.append(prefix);
      }
      sb.append(listIter.next().toString());
      if (suffixLen > 0) {
        sb.append(suffix);
      }
    }

    return sb.toString();
  }

  /**
   * Each key becomes a child element named after it, so keys must be Strings that are valid XML
   * names. Set values become comma lists.
   */
  public static void serializeSimpleMap(Map map, Document doc, Element parent) {
    Iterator iter = map.keySet().iterator();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      Object o = map.get(key);
      Element e = doc.createElement(key);
      String cont;

      if (o instanceof Set) {
        cont = Utilities.getNameList(((Set) o).iterator());
      } else {
        cont = o.toString();
      }
      Text t = doc.createTextNode(cont);
      e.appendChild(t);
      parent.appendChild(e);
    }
  }
}
