/*
 * Reads and writes DOM documents wrapped in XMLDocument through JAXP. Parsing uses a
 * DocumentBuilder with external entities and external DTD loading switched off where the parser
 * supports those features. Writing runs an identity Transformer with two-space indentation into a
 * file or stream, and asString serializes into a String. JAXP configuration and transform errors
 * become IOException when writing and RuntimeException in newDocument and asString.
 */
package de.brilaro.core.xml.dom;

import de.brilaro.core.io.DelegatedInputStream;
import de.brilaro.core.text.UtilText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class around javax.xml
 */
public class XML
{

	private XML()
	{

	}

	/**
	 * Creates an empty namespace-aware document; a parser configuration failure surfaces as an
	 * unchecked RuntimeException.
	 */
	public static XMLDocument newDocument()
	{
		try
		{
			DocumentBuilder builder = getDocumentBuilder(true);
			Document doc = builder.newDocument();
			return new XMLDocument(doc);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void write(XMLDocument doc, File f) throws IOException
	{
		// The file is created or truncated before serializing and is closed even if the transform
		// fails.
		FileOutputStream fout = new FileOutputStream(f);
		try
		{
			write(doc, fout);
		}
		finally
		{
			fout.close();
		}
	}

	public static void write(XMLDocument doc, OutputStream out) throws IOException
	{
		Source source = new DOMSource(doc.getDocument());
		Transformer t;
		try
		{
			t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// Key of the indent-amount output property known to the JDK's bundled Xalan-based
			// transformer; it gives two spaces per nesting level.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		}
		catch (TransformerConfigurationException e)
		{
			throw new IOException(e);
		}
		catch (TransformerFactoryConfigurationError e)
		{
			throw new IOException(e);
		}

		OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		StreamResult res = new StreamResult(out);
		try
		{
			// Serializes straight into the caller's stream, which stays open afterwards.
			t.transform(source, res);
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
		writer.flush();
		
	}

	/**
	 * converts the DOM to a string using the DOM serializer.
	 */
	public static String asString(XMLDocument doc)
	{

		StringWriter writer = new StringWriter();
		try
		{
			// No output properties are set here, so the result uses the transformer's defaults and
			// is not indented.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			transformer.transform(new DOMSource(doc.getDocument()), new StreamResult(writer));
		}
		catch (TransformerException e)
		{
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Loads a namespace aware XML document from the given input stream.
	 */
	public static XMLDocument load(InputStream in) throws IOException, SAXException, ParserConfigurationException
	{
		return load(in, true);
	}
	
	public static XMLDocument load(File f) throws IOException, SAXException,
			ParserConfigurationException
	{
		FileInputStream fin = new FileInputStream(f);
		try
		{
			// The buffered wrapper is not closed itself; closing fin in finally releases the file
			// even when parsing throws.
			return load(new BufferedInputStream(fin), true);
		}
		finally
		{
			fin.close();
		}
	}
	/**
	 * Parses the given stream without closing it.
	 */
	public static XMLDocument load(InputStream in, boolean namespaceAware) throws IOException, SAXException,
			ParserConfigurationException
	{
		DocumentBuilder builder = getDocumentBuilder(namespaceAware);
		Document doc = builder.parse(DelegatedInputStream.uncloseableStream(in));

		return new XMLDocument(doc);
	}

	/**
	 * Reads the stream as UTF text before parsing; the charSet argument is ignored.
	 */
	public static XMLDocument load(InputStream in, boolean namespaceAware, String charSet)
			throws IOException, SAXException, ParserConfigurationException
	{
		DocumentBuilder builder = getDocumentBuilder(namespaceAware);
		// The whole stream is read into a String first, so the parser sees characters and no byte
		// encoding.
		Document doc = builder.parse(new InputSource(new StringReader(UtilText.readUTF(in))));

		return new XMLDocument(doc);
	}

	private static DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException
	{
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		// Only the zero-argument load paths and newDocument force namespace awareness; the other
		// overloads pass the caller's flag.
		fac.setNamespaceAware(namespaceAware);
		// do not resolve external entities
		trySetFeature(fac, "http://xml.org/sax/features/external-general-entities", false);
		trySetFeature(fac, "http://xml.org/sax/features/external-parameter-entities", false);
		// Parser-specific feature: with it off, a non-validating parser does not fetch the DTD
		// named in a DOCTYPE.
		trySetFeature(fac, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = fac.newDocumentBuilder();
		return builder;
	}

	/**
	 * Sets the feature if the parser implementation supports it.
	 */
	private static void trySetFeature(DocumentBuilderFactory fac, String feature, boolean value)
	{
		try
		{
			// ParserConfigurationException means the implementation does not support the feature;
			// it is ignored, so the builder is still created.
			fac.setFeature(feature, value);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this implementation
		}
	}
	
	/**
	 * Selects the JDK's built-in Xerces DocumentBuilderFactory as JAXP default.
	 */
	public static void setDefaultJAXPDocumentBuilderFactory(){
		// A JVM-wide system property: every later DocumentBuilderFactory.newInstance() call,
		// including getDocumentBuilder, then picks this implementation.
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
		
		"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
	}
}
