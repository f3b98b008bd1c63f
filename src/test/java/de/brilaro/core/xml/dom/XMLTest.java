/*
 * Loads one report document from bytes, once with the default and once with an explicit charset.
 * It queries the document's elements, attributes, text, character data and processing instruction
 * parameters through the DOM wrapper.
 */
package de.brilaro.core.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class XMLTest
{
	/**
	 * The processing instruction mixes double and single quotes and has a parameter with no value;
	 * the throwable message holds non-ASCII text and entity references.
	 */
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<?java version=\"1.6\" vendor='sun' standalone=?>\n"
			+ "<report><journal><entry journalEntryType=\"LogEntryMessage\" priority=\"7\">hi</entry>"
			+ "<entry journalEntryType=\"LogEntryThrowable\"><throwable message=\"Gr\u00fc\u00dfe &amp; &lt;more&gt;\"/></entry>"
			+ "</journal><data><![CDATA[<raw>]]></data></report>";

	/** Queries the loaded report the way the crash reporter reads its error message. */
	private static void assertQueries(XMLDocument doc) throws Exception
	{
		// Paths start below the root element report.
		List<XMLElement> entries = doc.getChildElementByPath("journal").getChildElements("entry");
		assertEquals(2, entries.size());
		assertEquals(7, entries.get(0).getAttributeAsInt("priority"));
		assertEquals(-1, entries.get(0).getAttributeAsInt("missing", -1));
		assertNull(entries.get(0).getAttribute("missing"));
		assertEquals("hi", entries.get(0).getValue());
		assertEquals("Gr\u00fc\u00dfe & <more>", entries.get(1).getChildElement("throwable").getAttribute("message"));
		// each path step takes the first matching child, and the first entry has no throwable
		assertNull(doc.getChildElementByPath("journal/entry/throwable"));
		// The leading and trailing slashes of the path are ignored.
		assertEquals("<raw>", doc.getChildElementByPath("/data/").getCharacterData());
	}

	@Test
	public void loadsAndQueriesADocumentFromAStream() throws Exception
	{
		XMLDocument doc = XML.load(new ByteArrayInputStream(DOC.getBytes("UTF-8")));
		assertQueries(doc);
		// The keys come out in alphabetical order, not document order, and the valueless
		// standalone maps to null.
		assertEquals("{standalone=null, vendor=sun, version=1.6}",
				doc.getProcessingInstructions().get(0).getParameters().toString());
	}

	@Test
	public void loadWithCharsetParsesTheStreamsText() throws Exception
	{
		assertQueries(XML.load(new ByteArrayInputStream(DOC.getBytes("UTF-8")), false, "UTF-8"));
	}
}
