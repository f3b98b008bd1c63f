/*
 * An event-style contract for writing XML: set an output, then emit the declaration, tags,
 * attributes and content in document order. startTag, attribute, endTag and text return the
 * serializer so calls can be chained. Output may be buffered until flush or endDocument.
 */
package de.brilaro.core.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes XML as a stream of events, the subset of the XmlPull serializer that this library uses.
 * A namespace argument is written as the name's prefix.
 */
public interface XmlSerializer
{
	/**
	 * In FastXMLSerializer only the indent feature is accepted; any other name throws.
	 */
	void setFeature(String name, boolean state) throws IOException;

	/**
	 * In FastXMLSerializer a null encoding means UTF-8, and a new output also resets the open-tag
	 * state.
	 */
	void setOutput(OutputStream os, String encoding) throws IOException;

	void setOutput(Writer writer) throws IOException;

	/**
	 * Writes the XML declaration; null arguments leave their pseudo-attribute out.
	 */
	void startDocument(String encoding, Boolean standalone) throws IOException;

	/**
	 * Closes every open tag and flushes.
	 */
	void endDocument() throws IOException;

	/**
	 * Writes a document type declaration; the text follows "&lt;!DOCTYPE". Null or blank text writes nothing.
	 */
	void docdecl(String text) throws IOException;

	/**
	 * Opens an element; its attributes must follow before any other event.
	 */
	XmlSerializer startTag(String namespace, String name) throws IOException;

	/**
	 * Adds an attribute to the start tag just written; a null value writes nothing.
	 */
	XmlSerializer attribute(String namespace, String name, String value) throws IOException;

	/**
	 * Closes the innermost open element; an element with nothing inside may become a single
	 * empty-element tag.
	 */
	XmlSerializer endTag(String namespace, String name) throws IOException;

	/**
	 * Writes escaped text; any text, even "", closes a pending start tag.
	 */
	XmlSerializer text(String text) throws IOException;

	/**
	 * Writes a CDATA section, even inside an element that otherwise holds only children.
	 */
	void cdsect(String text) throws IOException;

	/**
	 * Writes the text inside <!-- and -->.
	 */
	void comment(String text) throws IOException;

	/**
	 * Writes the given name as &name;.
	 */
	void entityRef(String text) throws IOException;

	/**
	 * Writes a processing instruction: the text between "&lt;?" and "?&gt;", or a whole "&lt;?...?&gt;".
	 */
	void processingInstruction(String text) throws IOException;

	/**
	 * Pushes everything buffered into the output, so that bytes written straight to the output
	 * afterwards land behind it.
	 */
	void flush() throws IOException;
}
