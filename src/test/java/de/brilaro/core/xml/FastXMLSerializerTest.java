package de.brilaro.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

public class FastXMLSerializerTest
{
	/** The job: a DOM document written by XMLHelper through the serializer, indented or not, parses back. */
	@Test
	public void transformedDocumentParsesBack() throws Exception
	{
		String src = "<?xml version=\"1.0\"?><?app mode=\"x\"?><plants xmlns:p=\"urn:p\"><p:plant name=\"Rosa &amp; co\">"
				+ "<!--note--><leaf>gr\u00fcn &lt;3</leaf><![CDATA[x < y]]><empty/></p:plant></plants>";
		String indented = XMLHelper.transform(XMLHelper.load(src), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLHelper.transform(XMLHelper.load(src), out);
		for (XMLDocument doc : new XMLDocument[] { XML.load(new ByteArrayInputStream(indented.getBytes("UTF-8"))),
				XML.load(new ByteArrayInputStream(out.toByteArray())) })
		{
			XMLElement plant = doc.getDocumentElement().getChildElement("p:plant");
			assertEquals("Rosa & co", plant.getAttribute("name"));
			assertEquals("gr\u00fcn <3", plant.getChildElement("leaf").getValue());
			assertEquals("x < y", plant.getCharacterData());
			assertEquals("x", doc.getProcessingInstructions().get(0).getParameters().get("mode"));
		}
	}

	/** Fragments carry no declaration; null attributes are left out; text("") closes the start tag. */
	@Test
	public void writesFragmentsWithEscapesThatParseBack() throws Exception
	{
		StringWriter w = new StringWriter();
		FastXMLSerializer xml = new FastXMLSerializer();
		xml.setOutput(w);
		xml.startTag(null, "a").attribute(null, "q", "x\"<&\n'").attribute(null, "none", null);
		xml.startTag(null, "open").text("").endTag(null, "open");
		xml.startTag(null, "b").endTag(null, "b").text("1 < 2 && \u0001>");
		xml.cdsect("c]]>d");
		xml.endTag(null, "a");
		xml.flush();
		assertEquals("<a q=\"x&quot;&lt;&amp;&#10;'\"><open></open><b/>1 &lt; 2 &amp;&amp; \ufffd&gt;<![CDATA[c]]]]><![CDATA[>d]]></a>", w.toString());
		XMLElement a = XML.load(new ByteArrayInputStream(w.toString().getBytes("UTF-8"))).getDocumentElement();
		assertEquals("x\"<&\n'", a.getAttribute("q"));
		assertNull(a.getAttribute("none"));
		assertEquals("1 < 2 && \ufffd>c]]>d", a.getValue());
	}

	/** flush() pushes buffered bytes, so raw bytes written to the stream afterwards land in order. */
	@Test
	public void flushAndEndDocumentPushBufferedBytes() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FastXMLSerializer xml = new FastXMLSerializer();
		xml.setOutput(out, "UTF-8");
		xml.startDocument("UTF-8", true);
		xml.startTag(null, "journal").text("");
		xml.flush();
		out.write("<entry/>".getBytes("UTF-8"));
		xml.endDocument();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><journal><entry/></journal>",
				out.toString("UTF-8"));
	}
}
