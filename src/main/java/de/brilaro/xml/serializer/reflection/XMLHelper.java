/*
 * Helpers for W3C DOM trees: finding direct child elements, reading and appending text or CDATA,
 * parsing input into a Document, building new documents and writing a Document back out. Strict
 * parsing goes through getDocumentBuilder, which turns off external entity resolution.
 * loadMisformed first runs the input through TagSoup to rewrite it as well-formed UTF-8 XML, then
 * parses that result the same strict way. transform collects prefix mappings from the root's xmlns
 * attributes and writes the declaration, the DOCTYPE and document-level processing instructions.
 * It then hands the root to the recursive serialize, which writes elements, attributes and
 * children in document order.
 */
package de.brilaro.xml.serializer.reflection;

import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.core.xml.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;

import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLHelper
{
	/**
	 * Encoding of the intermediate XML built by loadMisformed and of the bytes written by
	 * transform(Document, OutputStream).
	 */
	private static final String OUTPUT_ENC = "UTF-8";

	/**
	 * Scans only direct children in document order and returns the first element whose node name
	 * equals name exactly, prefix included, so "b" does not match a child written as "x:b".
	 * Returns null when nothing matches.
	 */
	public static Element getFirstImmediateChild(Element parentElement,
			String name)
	{
		NodeList nodes = parentElement.getChildNodes();
		int length = nodes.getLength();
		for (int i = 0;i < length;i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				if (name.equals(nodes.item(i).getNodeName()))
				{
					Element element = (Element) nodes.item(i);
					return element;
				}
			}
		}

		return null;
	}

	/**
	 * Uses the same matching rule as getFirstImmediateChild but collects every match in document
	 * order. With no match the result is an empty array, never null.
	 */
	public static Element[] getImmediateChilds(Element parentElement, String name)
	{
		List<Element> children = new ArrayList<Element>();

		NodeList nodes = parentElement.getChildNodes();
		int length = nodes.getLength();
		for (int i = 0;i < length;i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				if (name.equals(nodes.item(i).getNodeName()))
				{
					children.add((Element) nodes.item(i));
				}
			}
		}

		return children.toArray(new Element[children.size()]);
	}

	/**
	 * Concatenates the data of direct Text children only, so CDATA sections, comments and text
	 * inside nested elements are skipped. For children "a", <b>x</b>, "c" the result is "ac"; with
	 * no text children it is the empty string.
	 */
	public static String getTextContent(Node element)
	{
		NodeList children = element.getChildNodes();
		int childCount = children.getLength();
		StringBuilder res = new StringBuilder();
		for (int i = 0;i < childCount;i++)
		{
			final Node item = children.item(i);

			if (item.getNodeType() == Node.TEXT_NODE)
			{
				Text text = (Text) item;
				res.append(text.getData());
			}
		}

		return res.toString();
	}

	/**
	 * Returns the value of the first direct CDATA child and ignores any later ones; unlike
	 * getTextContent it gives null, not an empty string, when there is none.
	 */
	public static String getCDATAContent(Node element)
	{
		NodeList children = element.getChildNodes();
		int childCount = children.getLength();

		for (int i = 0;i < childCount;i++)
		{
			final Node item = children.item(i);

			if (item.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				CDATASection cdata = (CDATASection) item;
				return cdata.getNodeValue();
			}
		}

		return null;
	}

	/**
	 * Appends rather than replaces, so two calls leave two sections side by side. The section is
	 * created through the owner document, so the node must belong to a document; a Document node
	 * itself has no owner document.
	 */
	public static void setCDATACOntent(Node node, String value)
	{
		Text cdata = node.getOwnerDocument().createCDATASection(value);
		node.appendChild(cdata);
	}

	public static void setTextContent(Node node, String value)
	{
		Text text = node.getOwnerDocument().createTextNode(value);
		node.appendChild(text);
	}

	/**
	 * Encodes the string with inputEnc and parses it with that same encoding, so the bytes and the
	 * declared charset agree. An unknown encoding name fails here with
	 * UnsupportedEncodingException.
	 */
	public static Document loadMisformed(String text, String inputEnc) throws IOException,
			SAXException, ParserConfigurationException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes(inputEnc));
		return loadMisformed(bis, inputEnc);
	}

	/**
	 * Works in two passes. TagSoup reads the possibly malformed input and its XMLWriter writes
	 * well-formed XML into an in-memory buffer, and the regular non-namespace-aware
	 * DocumentBuilder then parses that buffer.
	 */
	public static Document loadMisformed(InputStream in, String inputEnc) throws IOException,
			SAXException, ParserConfigurationException
	{
		InputSource inputSource = new InputSource(in);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Parser converter = new Parser();
		Writer writer = new OutputStreamWriter(bytes, OUTPUT_ENC);
		XMLWriter xmlWriter = new XMLWriter(writer);
		xmlWriter.setOutputProperty(OutputKeys.ENCODING, OUTPUT_ENC);
		ForceCharsetReader charsetReader = new ForceCharsetReader();
		charsetReader.setCharSet(inputEnc);
		converter.setContentHandler(xmlWriter);
		converter.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/auto-detector",
				charsetReader);
		converter.setFeature("http://xml.org/sax/features/namespaces", true);
		inputSource.setEncoding(inputEnc);
		converter.parse(inputSource);

		// Decodes with the charset the writer used, then parses from characters, so the parser
		// reads text rather than bytes.
		StringReader sr = new StringReader(bytes.toString(OUTPUT_ENC));
		DocumentBuilder builder = getDocumentBuilder();
		Document doc = builder.parse(new InputSource(sr));
		sr.close();
		return doc;
	}

	/**
	 * Every strict parse and createDocument call goes through here. Without namespace awareness,
	 * getPrefix and getLocalName return null on parsed nodes, which changes how transform resolves
	 * names.
	 */
	private static DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException
	{
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		fac.setNamespaceAware(namespaceAware);
		// do not resolve external entities of parsed documents
		try
		{
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// Android's parser knows only the namespace and validation features
		}
		return fac.newDocumentBuilder();
	}

	private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		return getDocumentBuilder(false);
	}

	public static Document load(InputStream in) throws SAXException, ParserConfigurationException,
			IOException
	{
		DocumentBuilder builder = getDocumentBuilder();
		Document doc = builder.parse(in);
		in.close(); // Avoid dangling objects and resource leaks
		return doc;
	}

	/**
	 * Opens its own stream and closes it in the finally block, whether parsing succeeds or throws.
	 */
	public static Document load(File in) throws SAXException, ParserConfigurationException,
			IOException
	{
		DocumentBuilder builder = getDocumentBuilder();
		FileInputStream fin = new FileInputStream(in);
		try
		{
			BufferedInputStream bin = new BufferedInputStream(fin);
			Document doc = builder.parse(bin);
			return doc;
		}
		finally
		{
			fin.close();
		}
	}

	public static Document load(InputStream in, boolean namespaceAware) throws SAXException,
			ParserConfigurationException, IOException
	{
		DocumentBuilder builder = getDocumentBuilder(namespaceAware);
		Document doc = builder.parse(in);
		in.close(); // Avoid dangling objects and resource leaks
		return doc;
	}

	/**
	 * The string is turned into UTF-8 bytes before parsing, so any encoding declared inside the
	 * text should be UTF-8.
	 */
	public static Document load(String xml) throws SAXException, ParserConfigurationException,
			IOException
	{
		DocumentBuilder builder = getDocumentBuilder();
		Document doc = builder.parse(UtilText.asInputStream(xml, "UTF-8"));
		return doc;
	}

	public static Document createDocument(String rootElementName) throws ParserConfigurationException
	{
		DocumentBuilder builder = getDocumentBuilder();
		Document doc = builder.newDocument();

		Element root = doc.createElement(rootElementName);
		doc.appendChild(root);

		return doc;
	}

	/**
	 * Builds the DOCTYPE and root through the DOMImplementation. publicId and namespaceUri are
	 * null when meta came from a three-argument constructor.
	 */
	public static Document createDocument(XMLMeta meta) throws ParserConfigurationException
	{
		DocumentBuilder builder = getDocumentBuilder();
		DOMImplementation domImpl = builder.getDOMImplementation();

		DocumentType docType = domImpl.createDocumentType(meta.doctypeRootElement, meta.publicId,
				meta.systemId);
		Document doc = domImpl.createDocument(meta.namespaceUri, meta.xmlRootElement, docType);

		// Also sets a plain xmlns attribute with that URI, in addition to the namespace passed to
		// createDocument.
		if (meta.namespaceUri != null)
		{
			doc.getDocumentElement().setAttribute("xmlns",
					meta.namespaceUri);
		}

		return doc;
	}

	public static String transform(Document doc) throws Exception
	{
		return transform(doc, false);
	}

	/**
	 * Writes through a StringWriter, so the "utf-8" in the declaration only labels the text;
	 * turning the string into bytes is up to the caller.
	 */
	public static String transform(Document doc, boolean niceFormat) throws Exception
	{

		// Only root attributes whose DOM prefix is xmlns are recorded: xmlns:a="urn:x" gives
		// a→urn:x and urn:x→a. That prefix is reported only for namespace-aware documents, and a
		// default xmlns attribute has no prefix, so it is never recorded.
		Map<String, String> uriToNamespace = new HashMap<String, String>();
		Map<String, String> namespaceToUri = new HashMap<String, String>();

		NamedNodeMap attribs = doc.getDocumentElement().getAttributes();
		for (int i = 0;i < attribs.getLength();i++)
		{
			Node node = attribs.item(i);
			if ("xmlns".equals(node.getPrefix()))
			{
				namespaceToUri.put(node.getLocalName(), node.getNodeValue());
				uriToNamespace.put(node.getNodeValue(), node.getLocalName());
			}
		}

		StringWriter writer = new StringWriter();

		XMLDocType doctype = XMLDocType.createDOCTYPE(doc.getDoctype());

		FastXMLSerializer serializer = new FastXMLSerializer(niceFormat);
		serializer.setOutput(writer);
		serializer.startDocument("utf-8", true);
		serializer.docdecl(doctype.toString());
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", niceFormat);
		// Processing instructions that are direct children of the Document are all written before
		// the root element, even those that follow it in the tree.
		processPI(serializer, doc);
		serialize(serializer, doc.getDocumentElement(), uriToNamespace, namespaceToUri);
		serializer.flush();

		return writer.toString();
	}

	private static void processPI(XmlSerializer xml, Document doc)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		NodeList nodes = doc.getChildNodes();
		for (int i = 0;i < nodes.getLength();i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
			{
				xml.processingInstruction(assembleProcessingInstruction((ProcessingInstruction) node));
			}
		}

	}

	/**
	 * Follows the same steps as transform(Document, boolean) without indentation and writes UTF-8
	 * bytes straight to out. Only flush is called on out, so closing it is left to the caller.
	 */
	public static void transform(Document doc, OutputStream out) throws Exception
	{
		Map<String, String> uriToNamespace = new HashMap<String, String>();
		Map<String, String> namespaceToUri = new HashMap<String, String>();

		NamedNodeMap attribs = doc.getDocumentElement().getAttributes();
		for (int i = 0;i < attribs.getLength();i++)
		{
			Node node = attribs.item(i);
			if ("xmlns".equals(node.getPrefix()))
			{
				namespaceToUri.put(node.getLocalName(), node.getNodeValue());
				uriToNamespace.put(node.getNodeValue(), node.getLocalName());
			}
		}

		XMLDocType doctype = XMLDocType.createDOCTYPE(doc.getDoctype());

		FastXMLSerializer serializer = new FastXMLSerializer();
		serializer.setOutput(out, OUTPUT_ENC);
		serializer.startDocument(OUTPUT_ENC, true);
		serializer.docdecl(doctype.toString());
		processPI(serializer, doc);
		serialize(serializer, doc.getDocumentElement(), uriToNamespace, namespaceToUri);

		serializer.flush();
	}

	/**
	 * Puts one space between target and data: target "p" with data "x" gives "<?p x?>", and empty
	 * data gives "<?p ?>".
	 */
	private static String assembleProcessingInstruction(ProcessingInstruction elem) {

		StringBuilder sb = new StringBuilder();
		sb.append("<?").append(elem.getNodeName()).append(" ");
		sb.append(elem.getData());
		sb.append("?>");
		return sb.toString();
	}

	/**
	 * Returns a prefix, not a URI. A prefix mapped on the root wins, and otherwise a
	 * namespace-aware node keeps its own prefix. The root element is treated like any other.
	 */
	private static String resolveNamespace(Node node, Map<String, String> uriToNamespace)
	{
		String namespace = uriToNamespace.get(node.getNamespaceURI());
		if (namespace == null && node.getLocalName() != null)
		{
			namespace = node.getPrefix();
		}
		return namespace;
	}

	/**
	 * Namespace-aware nodes give their local name without a prefix. Nodes from a
	 * non-namespace-aware parse have no local name and fall back to the full node name, for
	 * example "a:b".
	 */
	private static String resolveName(Node node)
	{
		return node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
	}

	/**
	 * Works depth-first: the start tag and all attributes are written before any child, and the
	 * end tag reuses the start tag's prefix and name. Node types not listed in the switch are
	 * dropped silently.
	 */
	private static void serialize(XmlSerializer xml, Node elem, Map<String, String> uriToNamespace,
			Map<String, String> namespaceToUri) throws Exception
	{
		String elemNS = resolveNamespace(elem, uriToNamespace);
		String elemName = resolveName(elem);
		xml.startTag(elemNS, elemName);
		NamedNodeMap attribs = elem.getAttributes();
		int attribCount = attribs.getLength();
		for (int i = 0;i < attribCount;i++)
		{
			final Node node = attribs.item(i);

			String attribNS = resolveNamespace(node, uriToNamespace);
			String attribName = resolveName(node);
			xml.attribute(attribNS, attribName, node.getNodeValue());
		}

		NodeList childs = elem.getChildNodes();
		int childCount = childs.getLength();
		for (int i = 0;i < childCount;i++)
		{
			final Node node = childs.item(i);
			switch (node.getNodeType())
			{
				case Node.ELEMENT_NODE:
					serialize(xml, node, uriToNamespace, namespaceToUri);
					break;
				case Node.CDATA_SECTION_NODE:
					xml.cdsect(node.getNodeValue());
					break;
				case Node.COMMENT_NODE:
					xml.comment(node.getNodeValue());
					break;
				case Node.ENTITY_REFERENCE_NODE:
					xml.entityRef(node.getNodeValue());
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
					xml.processingInstruction(assembleProcessingInstruction((ProcessingInstruction) node));
					break;
				case Node.TEXT_NODE:
					xml.text(node.getNodeValue());
					break;
				default:
					break;
			}
		}
		xml.endTag(elemNS, elemName);
	}

	/**
	 * Holds the parameters for createDocument(XMLMeta): DOCTYPE name and identifiers, an optional
	 * namespace URI and the root element name. The fields are public and can change after
	 * construction.
	 */
	public static class XMLMeta
	{
		public String doctypeRootElement;
		public String publicId;
		public String systemId;
		public String namespaceUri;
		public String xmlRootElement;

		/**
		 * Reads the root name from the class's Root annotation through XMLMarshaller.getRootName,
		 * which throws IllegalArgumentException if the annotation is absent.
		 */
		public XMLMeta(String doctypeRootElement, String systemId,
				Class xmlRootElementAnnotated)
		{
			this.doctypeRootElement = doctypeRootElement;
			this.systemId = systemId;
			this.xmlRootElement = XMLMarshaller.getRootName(xmlRootElementAnnotated);
		}

		public XMLMeta(String doctypeRootElement, String systemId, String xmlRootElement)
		{
			this.doctypeRootElement = doctypeRootElement;
			this.systemId = systemId;
			this.xmlRootElement = xmlRootElement;
		}

		public XMLMeta(String doctypeRootElement, String publicId, String systemId,
				String namespaceUri, String xmlRootElement)
		{
			this.doctypeRootElement = doctypeRootElement;
			this.publicId = publicId;
			this.systemId = systemId;
			this.namespaceUri = namespaceUri;
			this.xmlRootElement = xmlRootElement;

		}
	}

}
