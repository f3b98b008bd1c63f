/*
 * Exercises the annotation-driven XML mapping end to end. Annotated sample classes are written
 * into a DOM document by XMLMarshaller, turned into text by XMLHelper.transform, parsed back with
 * XMLHelper.load and read into new instances by XMLUnmarshaller; the tests then compare fields on
 * both sides. Further tests cover a date held as element text, a namespace prefix kept by load, a
 * mashed list beside a plain element, refusal of a null required attribute, the app's license
 * Bundle model, and repair of malformed HTML.
 */
package de.brilaro.xml.serializer.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.ui.states.about.licenses.model.Bundle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLSerializerTest
{
	@Root(name = "plant")
	static class Plant implements MarshalledObject, UnmarshalledObject
	{
		@Attribute
		String name;
		/**
		 * Written under the attribute name toxic, and boolNumber makes Boolean.TRUE come out as 1,
		 * which the first test checks in the text and reads back as TRUE.
		 */
		@Attribute(name = "toxic", boolNumber = true)
		Boolean poisonous;
		@Element(name = "note")
		Note note;
		/**
		 * Each Note in the list becomes its own tag element; the first test expects both entries
		 * back in document order, with the second holding garden.
		 */
		@ElementList(entry = "tag")
		List<Note> tags;
		/**
		 * Flags set by the two callbacks below, so the first test can assert that marshal and
		 * unmarshal each invoked them.
		 */
		boolean prepared, completed;

		@Override
		public void beforeMarshal()
		{
			prepared = true;
		}

		@Override
		public void unmarshalComplete()
		{
			completed = true;
		}
	}

	@Root(name = "note")
	static class Note
	{
		@Text
		String text;

		Note()
		{
		}

		Note(String text)
		{
			this.text = text;
		}
	}

	@Test
	public void annotatedClassRoundTrips() throws Exception
	{
		Plant plant = new Plant();
		// The ampersand has to be escaped when written and restored when read, so the later
		// equality on back.name checks both directions.
		plant.name = "Rose & Co";
		plant.poisonous = Boolean.TRUE;
		plant.note = new Note("thorny");
		plant.tags = new ArrayList<Note>(Arrays.asList(new Note("red"), new Note("garden")));

		// The XMLMeta form of createDocument is the one whose output the test expects to carry a
		// <!DOCTYPE plant> line.
		Document doc = XMLHelper.createDocument(new XMLHelper.XMLMeta("plant", null, Plant.class));
		new XMLMarshaller().marshal(doc.getDocumentElement(), plant);
		String xml = XMLHelper.transform(doc);
		assertTrue(plant.prepared);
		assertTrue(xml, xml.contains("<!DOCTYPE plant>"));
		assertTrue(xml, xml.contains("toxic=\"1\""));

		Plant back = new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), Plant.class);
		assertEquals("Rose & Co", back.name);
		assertEquals(Boolean.TRUE, back.poisonous);
		assertEquals("thorny", back.note.text);
		assertEquals(2, back.tags.size());
		assertEquals("garden", back.tags.get(1).text);
		assertTrue(back.completed);
	}

	@Root(name = "sown")
	static class Sown
	{
		/**
		 * The date is the element's own text in the given pattern, so only the day survives; the
		 * test builds its date with the same pattern (2001-09-09 at local midnight) so the value
		 * read back compares equal.
		 */
		@Text(datePattern = "yyyy-MM-dd")
		Date day;
	}

	@Test
	public void textDateAndPrefixedRootRoundTrip() throws Exception
	{
		Sown sown = new Sown();
		sown.day = new SimpleDateFormat("yyyy-MM-dd").parse("2001-09-09");
		Document doc = XMLHelper.createDocument("sown");
		new XMLMarshaller().marshal(doc.getDocumentElement(), sown);
		String xml = XMLHelper.transform(doc);
		assertEquals(sown.day, new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), Sown.class).day);

		// a namespace-aware document keeps the root's prefix
		String prefixed = "<a:r xmlns:a=\"urn:a\"><a:c/></a:r>";
		// The second argument, true, asks for a namespace-aware parse; endsWith is used so that
		// anything transform writes before the root does not affect the check.
		xml = XMLHelper.transform(XMLHelper.load(new ByteArrayInputStream(prefixed.getBytes(StandardCharsets.UTF_8)), true));
		assertTrue(xml, xml.endsWith(prefixed));
	}

	@Root(name = "bed")
	static class Bed
	{
		@Element(name = "sown")
		Sown sown;
		/**
		 * Collects the child elements whose class is listed in entries, here each note element,
		 * while the sown child is left to the sown field.
		 */
		@MashedElementList(entries = { Note.class })
		List<Object> notes;
	}

	@Test
	public void mashedListLeavesOtherChildrenToTheirFields() throws Exception
	{
		// Traced: the notes field gets a and b in document order, so index 1 is b, and the sown
		// element between them fills sown with that day.
		String xml = "<bed><note>a</note><sown>2001-09-09</sown><note>b</note></bed>";
		Bed bed = new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), Bed.class);
		assertEquals(2, bed.notes.size());
		assertEquals("b", ((Note) bed.notes.get(1)).text);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2001-09-09"), bed.sown.day);
	}

	@Test
	public void requiredNullFieldIsRefused() throws Exception
	{
		// A local class whose id is never set; marshalling it must throw IllegalArgumentException
		// because the attribute is marked required.
		@Root
		class Strict
		{
			@Attribute(required = true)
			String id;
		}
		try
		{
			new XMLMarshaller().marshal(XMLHelper.createDocument("strict").getDocumentElement(), new Strict());
			// Reached only if marshal returns normally, which fails the test; the empty catch
			// below is the passing path.
			throw new AssertionError("a null required attribute must be refused");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void licenseBundleReadsIntoTheAppModel() throws Exception
	{
		// The licenses model takes an empty parts element and an entry whose customLicense
		// attribute is read into an object reached through getValue.
		String xml = "<bundle><license><parts/><entry projectName=\"tagsoup\" customLicense=\"Apache 2.0\"/></license>"
				+ "<meta><name>xmlserializer</name><version>1.0</version></meta></bundle>";
		Document doc = XMLHelper.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Bundle bundle = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), Bundle.class);
		assertEquals("tagsoup", bundle.getLicense().getEntries().get(0).getProjectName());
		assertEquals("Apache 2.0", bundle.getLicense().getEntries().get(0).getCustomLicense().getValue());
		assertEquals("1.0", bundle.getMeta().getVersion().getValue());
	}

	@Test
	public void misformedHTMLIsRepaired() throws Exception
	{
		// The br and the first p are never closed, and the second p is ended only by the closing
		// body tag. The bytes are encoded as ISO-8859-1 and that same charset is named to
		// loadMisformed, so the ü survives.
		String html = "<html><body><p>Gr\u00fcn<br><p>Blatt</body>";
		Document doc = XMLHelper.loadMisformed(new ByteArrayInputStream(html.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1");
		// Repair must yield exactly two p elements, the first starting with the text node Grün.
		assertEquals(2, doc.getElementsByTagName("p").getLength());
		assertEquals("Gr\u00fcn", doc.getElementsByTagName("p").item(0).getFirstChild().getNodeValue());
	}
}
