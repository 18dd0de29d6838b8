package edu.nornedor.cudb.buildcmds;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class BuildConfiguration {
	public CcConfiguration ccConf;
	String name;
	String libPrefix;
	/**
	 * Names taken from each local-* element's "list" attribute; they act as a whitelist for that
	 * element's child tags.
	 */
	HashSet localLibsSet;
	HashSet localExesSet;
	HashSet localJarsSet;
	
	/**
	 * Parsed target configurations keyed by child tag name; each key is also in the matching name
	 * set, though a name may have no entry here.
	 */
	HashMap localLibs;
	HashMap localExes = new HashMap();
	HashMap localJars;
	
	/**
	 * Path key (child tag name under "path") to its text.
	 */
	HashMap paths;
	
	/**
	 * Left null by load when os.name contains neither "linux" nor "windows".
	 */
	String platform;
	
	//~ Constructor
	public BuildConfiguration() {
		localLibs = new HashMap();
		localJars = new HashMap();
		paths = new HashMap();
		localExesSet = new HashSet();
		localLibsSet = new HashSet();
		localJarsSet = new HashSet();
	}
	
	//~ XML constants
	private static final String ROOT_ELEM_NAME = "conf";
    private static final String PATHS_ELEM_NAME = "path";
	private static final String LOCALLIBS_ELEM_NAME = "local-libs";
	private static final String LOCALEXES_ELEM_NAME = "local-exes";    
	private static final String LOCALJARS_ELEM_NAME = "local-jars";
	private static final String CC_ELEM_NAME = "cc"; 	
	private static final String REPNAME_ELEM_NAME = "repname";
	private static final String LIBPREFIX_ELEM_NAME = "libprefix";

    //~ Methods
	
	public void load(File file) 
		throws IOException, DOMException, ParserConfigurationException, SAXException 
	{
		DocumentBuilderFactory domFac = DocumentBuilderFactory.newInstance();        
        // Comments are dropped and CDATA is merged into neighbouring text, so value elements reach
        // the parser below as plain text.
        domFac.setValidating(false);
        domFac.setExpandEntityReferences(true);
        domFac.setIgnoringComments(true);
        domFac.setCoalescing(true);
        // do not resolve external entities or DTDs
        domFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = domFac.newDocumentBuilder();
        Document doc = docBuilder.parse(file);
        load(doc);
	}

	/**
	 * Same as load(File), but the string is handed to the parser as a URI rather than opened as a
	 * file.
	 */
	public void load(String fileUri) 
		throws IOException, DOMException, ParserConfigurationException, SAXException
	{
		DocumentBuilderFactory domFac = DocumentBuilderFactory.newInstance();        
        domFac.setValidating(false);
        domFac.setExpandEntityReferences(true);
        domFac.setIgnoringComments(true);
        domFac.setCoalescing(true);
        // do not resolve external entities or DTDs
        domFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = domFac.newDocumentBuilder();
        Document doc = docBuilder.parse(fileUri);
		load(doc);
	}

	/**
	 * Fields are never reset, so loading twice into one object merges maps and sets; a repeated
	 * repname, libprefix or cc element overwrites the earlier one. The root's own tag is not
	 * checked, and unknown children are ignored.
	 */
	public void load(Document doc) 
		throws DOMException, SAXException
	{
	    Element root = doc.getDocumentElement();
	    
	    NodeList targets = root.getChildNodes();
	    int targetsNum = targets.getLength();
	    for (int targetIdx = 0; targetIdx < targetsNum; ++targetIdx) {
	        Node n = targets.item(targetIdx);
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element)n;
	        	String elemName = e.getTagName();
	        	if (elemName.equals(REPNAME_ELEM_NAME)) {
	        		name = Utilities.getTextContent(e);	        		
	        	} else if (elemName.equals(LIBPREFIX_ELEM_NAME)) {
	        		libPrefix = Utilities.getTextContent(e);
	        	} else if (elemName.equals(LOCALLIBS_ELEM_NAME)) {
	        		// getAttribute returns an empty string, not null, for a missing attribute, so
	        		// presence needs hasAttribute.
	        		String list = e.getAttribute("list");
		        	if (!e.hasAttribute("list")) {
		        		throw new SAXException("The list of local libraries is expected");
		        	}
		        	// The set must be filled before the children are processed, because each child
		        	// tag is checked against it.
		        	Utilities.parseNameList(list, localLibsSet);
		        	processLocalLibs(e);
	        	} else if (elemName.equals(LOCALEXES_ELEM_NAME)) {
		        	String list = e.getAttribute("list");
		        	if (!e.hasAttribute("list")) {
		        		throw new SAXException("The list of local executables is expected");
		        	}
		        	Utilities.parseNameList(list, localExesSet);
		        	processLocalExes(e);
		        } else if (elemName.equals(LOCALJARS_ELEM_NAME)) {
		        	String list = e.getAttribute("list");
		        	if (!e.hasAttribute("list")) {
		        		throw new SAXException("The list of local JAR targets is expected");
		        	}
		        	Utilities.parseNameList(list, localJarsSet);
		        	processLocalJars(e);
	        	} else if (elemName.equals(PATHS_ELEM_NAME)) {
	        		processPaths(e);
	        	} else if (elemName.equals(CC_ELEM_NAME)) {
	        		ccConf = new CcConfiguration(e);
		        }
	        }
	    }
	    
	    // These checks run after the loop, so the order of the elements in the file does not
	    // matter.
	    if (name == null) {
	    	throw new SAXException("Repository name expected");
	    }
	    
	    if (libPrefix == null) {
	    	throw new SAXException("Libraries path prefix expected");
	    }
	    
	    Properties sysProps = System.getProperties();
		// os.name and os.arch are assumed to be set; toLowerCase on a missing property would
		// throw.
		String osname = sysProps.getProperty("os.name").toLowerCase();
		String osarch = sysProps.getProperty("os.arch").toLowerCase();
		if (osname.indexOf("linux")>=0) {
			// Any "64" in the architecture selects the 64-bit label: "amd64" gives Linux_x86_64,
			// "i386" gives Linux.
			if (osarch.indexOf("64")==-1) {
				platform="Linux";
			} else {
				platform="Linux_x86_64";
			}
		} else if (osname.indexOf("windows")>=0) {			
			// Windows maps to win32 whatever the architecture.
			platform = "win32";
		}
	}
	
	/**
	 * A child tag missing from localLibsSet fails the load; a listed name with no child is
	 * allowed; a repeated tag replaces the earlier configuration.
	 */
	private void processLocalLibs(Element parent)
		throws SAXException
	{
	    NodeList targets = parent.getChildNodes();
	    int targetsNum = targets.getLength();
	    for (int targetIdx = 0; targetIdx < targetsNum; ++targetIdx) {
	        Node n = targets.item(targetIdx);
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element)n;
	        	String elemName = e.getTagName();
	        	if (!localLibsSet.contains(elemName)) {
	        		throw new SAXException("Unknown local library: "+elemName);
	        	}
	        	LibraryConfiguration lconf = new LibraryConfiguration(e);
	        	localLibs.put(elemName, lconf);
	        }
	    }
	}

	private void processLocalExes(Element parent)
		throws SAXException 
	{
	    NodeList targets = parent.getChildNodes();
	    int targetsNum = targets.getLength();
	    for (int targetIdx = 0; targetIdx < targetsNum; ++targetIdx) {
	        Node n = targets.item(targetIdx);
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element)n;
	        	String elemName = e.getTagName();
	        	if (!localExesSet.contains(elemName)) {
	        		throw new SAXException("Unknown local executable: "+elemName);
	        	}
	        	ExecutableConfiguration econf = new ExecutableConfiguration(e);
	        	localExes.put(elemName, econf);
	        }
	    }
	}

	private void processLocalJars(Element parent)
		throws SAXException 
	{
	    NodeList targets = parent.getChildNodes();
	    int targetsNum = targets.getLength();
	    for (int targetIdx = 0; targetIdx < targetsNum; ++targetIdx) {
	        Node n = targets.item(targetIdx);
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element)n;
	        	String elemName = e.getTagName();
	        	if (!localJarsSet.contains(elemName)) {
	        		throw new SAXException("Unknown local JAR target: "+elemName);
	        	}
	        	JarConfiguration jconf = new JarConfiguration(e);
	        	localJars.put(elemName, jconf);
	        }
	    }
	}
	
	/**
	 * Only direct child elements are read; the last of two children with the same tag wins.
	 */
	private void processPaths(Element pathElem)
	{
	    NodeList paths = pathElem.getChildNodes();
	    int pathsNum = paths.getLength();
	    for (int pathIdx = 0; pathIdx < pathsNum; ++pathIdx) {
	        Node n = paths.item(pathIdx);
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element)n;
	        	String elemName = e.getTagName();
	        	String text = Utilities.getTextContent(e);
	        	this.paths.put(elemName, text);
	        }
	    }
	}
	
	
    //~ Methods
	
	public Document toDomDocument() 
		throws ParserConfigurationException 
	{
		// Only a new empty document is built here, so nothing is parsed.
		DocumentBuilderFactory domFac = DocumentBuilderFactory.newInstance();        
        domFac.setValidating(false);
        domFac.setExpandEntityReferences(true);
        domFac.setIgnoringComments(true);
        domFac.setCoalescing(true);
        DocumentBuilder docBuilder = domFac.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element rootElem = doc.createElement(ROOT_ELEM_NAME);
        Element repnameElem = doc.createElement(REPNAME_ELEM_NAME);
        Text repnameText = doc.createTextNode(name);
		repnameElem.appendChild(repnameText);
		rootElem.appendChild(repnameElem);
		
        Element libprefixElem = doc.createElement(LIBPREFIX_ELEM_NAME);
        Text libprefixText = doc.createTextNode(libPrefix);
		libprefixElem.appendChild(libprefixText);
		rootElem.appendChild(libprefixElem);

		// The root is attached after its first two children; the remaining children are appended
		// to it afterwards, giving the order repname, libprefix, path, local-libs, local-exes,
		// local-jars, cc.
		doc.appendChild(rootElem);		

		Element pathsElem = doc.createElement(PATHS_ELEM_NAME);
		Utilities.serializeSimpleMap(paths, doc, pathsElem);
		rootElem.appendChild(pathsElem);

		// The list attribute comes from the name set, not the map keys, so names without a
		// configuration survive a save and load; HashSet order means the list may come out in a
		// different order.
		serializeLocalTargets(doc, rootElem, LOCALLIBS_ELEM_NAME, localLibsSet.iterator(), localLibs.entrySet().iterator());
		serializeLocalTargets(doc, rootElem, LOCALEXES_ELEM_NAME, localExesSet.iterator(), localExes.entrySet().iterator());
		serializeLocalTargets(doc, rootElem, LOCALJARS_ELEM_NAME, localJarsSet.iterator(), localJars.entrySet().iterator());
		
		// load does not require a cc element, so there may be none to write.
		if (ccConf != null) {
			Element ccElem = ccConf.toDomElement(doc);
			rootElem.appendChild(ccElem);
		}
		
		return doc;
	}

	/**
	 * Every map value must be a TargetConfiguration, or the cast throws ClassCastException.
	 */
	private void serializeLocalTargets(Document doc, Element parent, String elemName, Iterator namesIter, Iterator confsIter) {
		Element targetsElem = doc.createElement(elemName);
		String namesStr = Utilities.getNameList(namesIter);
		targetsElem.setAttribute("list", namesStr);

		while (confsIter.hasNext()) {
			Map.Entry entry = (Map.Entry)confsIter.next();
			TargetConfiguration conf = (TargetConfiguration)entry.getValue();
			Element confElem = conf.toDomElement(doc);
			targetsElem.appendChild(confElem);
		}
		parent.appendChild(targetsElem);
	}

	/**
	 * The writer is neither closed nor checked here; the caller owns it.
	 */
	public void save(PrintWriter out)
		throws IOException, DOMException, ParserConfigurationException 
	{
		Document doc = toDomDocument();
		DOMImplementationLS domLS = (DOMImplementationLS)doc.getImplementation();
		LSSerializer lsSer = domLS.createLSSerializer();
		// No XML declaration: writeToString's would name UTF-16, which is not what the writer
		// writes, so load would reject the saved file.
		lsSer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		String docString = lsSer.writeToString(doc);
		out.println(docString);				
	}
	
	/**
	 * The file is closed even when serialization throws.
	 */
	public void save(String fname) 
		throws IOException, DOMException, ParserConfigurationException 
	{
		// FileWriter uses the platform default charset.
		PrintWriter out = new PrintWriter(new FileWriter(fname));
		try {
			save(out);
			// PrintWriter keeps write errors to itself, so ask for them before reporting success.
			if (out.checkError()) {
				throw new IOException("Could not write " + fname);
			}
		} finally {
			out.close();
		}
	}
		
	
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns null for a key that no "path" child defined.
	 */
	public String getPath(String pathKey)
	{
		return (String)paths.get(pathKey);
	}
	
	/**
	 * Returns the live map, so changes by a caller show up in a later save.
	 */
	public Map getLocalExes()
	{
		return localExes;
	}
	
	public Set getLocalExesSet()
	{
		return localExesSet;
	}
	
	public Map getLocalJars()
	{
		return localJars;
	}
	
	public Set getLocalJarsSet()
	{
		return localJarsSet;
	}
	
	public Map getLocalLibs() 
	{
		return localLibs;
	}

	public Set getLocalLibsSet() {
		return localLibsSet;
	}

	public String getLibPrefix() {
		return libPrefix;
	}

	public String getPlatform() 
	{
		return platform;
	}
}
