/*
 * Streams XML events straight to a Writer and keeps a stack of open element names, with flags per
 * element for text and for child content. A start tag stays open (pending) so that attributes can
 * follow; the next item closes it with '>', or endTag closes it with '/>'. With indentation on,
 * the flags decide where newlines go, and an element holding text gets no added whitespace.
 * setOutput must come before any event, and flush or endDocument pushes the buffered output out.
 */
package de.brilaro.core.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffered XmlSerializer. It writes no XML declaration unless startDocument is called, so it can
 * write fragments, accepts null attribute values (left out) and writes chars that XML 1.0 forbids
 * as U+FFFD.
 */
public class FastXMLSerializer implements XmlSerializer
{
	/**
	 * The only feature name setFeature accepts; any other throws IllegalStateException.
	 */
	public static final String FEATURE_INDENT = "http://xmlpull.org/v1/doc/features.html#indent-output";

	private Writer out;
	/**
	 * The encoding given to setOutput with a stream, used by startDocument when it is given none;
	 * null after setOutput with a Writer.
	 */
	private String encoding;
	private boolean indent;
	/**
	 * True while a start tag lacks its closing '>', which is the only time attribute is allowed.
	 */
	private boolean pending;
	/**
	 * Set by the first write; newline checks it, so the output never begins with a line break.
	 */
	private boolean written;
	/**
	 * Open tags, and per open tag whether it holds text or child elements.
	 */
	private final List<String> tags = new ArrayList<String>();
	/**
	 * tags, hasText and hasChildren are parallel lists, always pushed and popped together.
	 */
	private final List<Boolean> hasText = new ArrayList<Boolean>();
	private final List<Boolean> hasChildren = new ArrayList<Boolean>();

	public FastXMLSerializer()
	{
		this(false);
	}

	public FastXMLSerializer(boolean indent)
	{
		this.indent = indent;
	}

	@Override
	public void setFeature(String name, boolean state)
	{
		if (!FEATURE_INDENT.equals(name))
		{
			throw new IllegalStateException("unsupported feature " + name);
		}
		indent = state;
	}

	@Override
	public void setOutput(OutputStream os, String encoding) throws IOException
	{
		// A null encoding means UTF-8; the name is kept so startDocument can declare it.
		this.encoding = encoding == null ? "UTF-8" : encoding;
		// The 8 KB buffer holds output back until flush or endDocument.
		setWriter(new BufferedWriter(new OutputStreamWriter(os, this.encoding), 8192));
	}

	@Override
	public void setOutput(Writer writer)
	{
		// A Writer has no known encoding, so the declaration leaves it out unless startDocument
		// names one.
		encoding = null;
		setWriter(writer);
	}

	private void setWriter(Writer writer)
	{
		out = writer;
		pending = false;
		written = false;
		// Clearing the stack lets one serializer be reused for another document.
		tags.clear();
		hasText.clear();
		hasChildren.clear();
	}

	@Override
	public void startDocument(String encoding, Boolean standalone) throws IOException
	{
		write("<?xml version=\"1.0\"");
		// startDocument's own argument takes precedence over the stored encoding.
		String enc = encoding != null ? encoding : this.encoding;
		if (enc != null)
		{
			write(" encoding=\"" + enc + "\"");
		}
		if (standalone != null)
		{
			write(standalone ? " standalone=\"yes\"" : " standalone=\"no\"");
		}
		write("?>");
	}

	@Override
	public void endDocument() throws IOException
	{
		// Uses endTag, so empty elements become '/>' and indentation matches explicit closes.
		while (!tags.isEmpty())
		{
			endTag(null, null);
		}
		flush();
	}

	@Override
	public void docdecl(String text) throws IOException
	{
		if (text == null || text.trim().length() == 0)
		{
			return;
		}
		startItem();
		// docdecl(" html") writes <!DOCTYPE html>, and docdecl("html") gets the space added; text
		// that starts with "<!" is written unchanged.
		if (!text.startsWith("<!"))
		{
			write(Character.isWhitespace(text.charAt(0)) ? "<!DOCTYPE" : "<!DOCTYPE ");
			write(text);
			write(">");
		}
		else
		{
			write(text);
		}
	}

	@Override
	public XmlSerializer startTag(String namespace, String name) throws IOException
	{
		// startItem closes the parent's pending tag and marks the parent as having children before
		// this tag opens.
		startItem();
		String qname = qname(namespace, name);
		write("<");
		write(qname);
		tags.add(qname);
		hasText.add(false);
		hasChildren.add(false);
		// Left open so that attribute calls can add to it.
		pending = true;
		return this;
	}

	@Override
	public XmlSerializer attribute(String namespace, String name, String value) throws IOException
	{
		if (!pending)
		{
			throw new IllegalStateException("attribute " + name + " outside of a start tag");
		}
		// A null value writes nothing at all, not even the name.
		if (value != null)
		{
			write(" ");
			write(qname(namespace, name));
			write("=\"");
			escape(value, true);
			write("\"");
		}
		return this;
	}

	/**
	 * Ends the innermost open tag; the name given is not checked against it.
	 */
	@Override
	public XmlSerializer endTag(String namespace, String name) throws IOException
	{
		// Throws instead of writing an end tag that has no matching start.
		if (tags.isEmpty())
		{
			throw new IllegalStateException("endTag " + name + " without an open tag");
		}
		int last = tags.size() - 1;
		String qname = tags.remove(last);
		boolean text = hasText.remove(last);
		boolean children = hasChildren.remove(last);
		// Nothing was written inside, so the element is self-closed; startTag a followed by endTag
		// gives <a/>.
		if (pending)
		{
			pending = false;
			write("/>");
		}
		else
		{
			// Only an element with children and no text gets its end tag on a new line.
			if (children && !text)
			{
				// After the pop, last equals the element's depth, which is the indent its start
				// tag received.
				newline(last);
			}
			write("</");
			write(qname);
			write(">");
		}
		return this;
	}

	@Override
	public XmlSerializer text(String text) throws IOException
	{
		// Closes a pending start tag even for null or empty text; cdsect and entityRef rely on
		// this.
		closePending();
		if (!tags.isEmpty())
		{
			// Marking text stops newlines before later children and before this element's end, so
			// indentation never alters mixed content.
			hasText.set(tags.size() - 1, true);
		}
		if (text != null)
		{
			escape(text, false);
		}
		return this;
	}

	@Override
	public void cdsect(String text) throws IOException
	{
		// text("") closes a pending tag and marks the element as holding text, without writing
		// anything.
		text("");
		write("<![CDATA[");
		// Splitting "]]>" across two sections keeps the content intact: a]]>b becomes
		// a]]]]><![CDATA[>b, which a parser reads back as a]]>b.
		write(text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>"));
		write("]]>");
	}

	@Override
	public void comment(String text) throws IOException
	{
		startItem();
		write("<!--");
		write(text == null ? "" : text);
		write("-->");
	}

	@Override
	public void entityRef(String text) throws IOException
	{
		// Counted as text, so indentation adds no whitespace around the reference.
		text("");
		write("&");
		write(text);
		write(";");
	}

	@Override
	public void processingInstruction(String text) throws IOException
	{
		startItem();
		// processingInstruction("target data") writes <?target data?>.
		if (text.startsWith("<?"))
		{
			write(text);
		}
		else
		{
			write("<?");
			write(text);
			write("?>");
		}
	}

	@Override
	public void flush() throws IOException
	{
		// Flushing the Writer also pushes the BufferedWriter and OutputStreamWriter created for a
		// stream through to that stream.
		out.flush();
	}

	private static String qname(String namespace, String name)
	{
		// A null or empty namespace gives the bare name; otherwise the namespace becomes a prefix,
		// so ("svg", "rect") gives svg:rect.
		return namespace == null || namespace.length() == 0 ? name : namespace + ":" + name;
	}

	/**
	 * Closes a pending start tag and, with indentation, starts a new line unless the element holds text.
	 */
	private void startItem() throws IOException
	{
		closePending();
		if (!tags.isEmpty())
		{
			hasChildren.set(tags.size() - 1, true);
		}
		// Top-level items always get a newline, after the first write; inside an element that
		// holds text they get none.
		if (tags.isEmpty() || !hasText.get(tags.size() - 1))
		{
			// Passing tags.size() puts a child one level deeper than its parent.
			newline(tags.size());
		}
	}

	private void closePending() throws IOException
	{
		if (pending)
		{
			pending = false;
			write(">");
		}
	}

	private void newline(int depth) throws IOException
	{
		// Depth 2, for example, writes a newline and four spaces.
		if (indent && written)
		{
			write("\n");
			for (int i = 0; i < depth; i++)
			{
				write("  ");
			}
		}
	}

	private void write(String s) throws IOException
	{
		// All output passes through here, so any event before setOutput throws
		// IllegalStateException.
		if (out == null)
		{
			throw new IllegalStateException("no output set");
		}
		out.write(s);
		written = true;
	}

	private void escape(String s, boolean attribute) throws IOException
	{
		// Escapes into one buffer and writes once per call.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				// Escaping '>' too means text never contains a literal "]]>".
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					// Attributes are always written in double quotes, so quotes need escaping only
					// there.
					sb.append(attribute ? "&quot;" : "\"");
					break;
				case '\n':
				case '\r':
				case '\t':
					if (attribute)
					{
						// Inside attributes these become char references, so attribute-value
						// normalization does not turn them into spaces; a tab gives &#9;.
						sb.append("&#").append((int) c).append(';');
					}
					else
					{
						sb.append(c);
					}
					break;
				default:
					// Other controls below 0x20, and U+FFFE and U+FFFF, become U+FFFD; surrogates
					// pass through unchanged.
					sb.append(c < ' ' || c == '\uFFFE' || c == '\uFFFF' ? '\uFFFD' : c);
			}
		}
		write(sb.toString());
	}
}
