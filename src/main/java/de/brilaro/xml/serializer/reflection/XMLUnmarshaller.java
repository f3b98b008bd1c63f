/*
 * Builds a Java object from a DOM element by reflection, using per-field annotation data held in a
 * ReflectionCache. unmarshal creates the target through its no-argument constructor. It then walks
 * the scanned fields and, by each field's type code, reads a child element, an attribute, repeated
 * children, text, CDATA or a mix of tag-mapped children, recursing into unmarshal for nested
 * elements. Attribute and text strings go through parseValue, which tries the converter array and
 * then falls back to a class whose only annotated field is text. A target implementing
 * UnmarshalledObject is told once all its fields are set.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUnmarshaller {
	private static final boolean DEBUG = false;
	/**
	 * parseValue tries these in array order and uses the first whose isType matches; each
	 * converter accepts different classes, so the order does not change the result.
	 */
	private TypeConverter[] mConverter;
	private ReflectionCache mAnnotationCache;
	private static Logger logger = LoggerFactory.getLogger(XMLUnmarshaller.class);

	public XMLUnmarshaller() {
		mConverter = new TypeConverter[] { new TInt(), new TString(), new TBool(), new TDate(), new TShort(),
				new TByte(), new TChar(), new TFloat(), new TDouble(), new TLong() };
		// Reuses the shared cache when one already exists, otherwise creates one backed by the
		// annotation scanner.
		mAnnotationCache = ReflectionCache.getInstance();
		if (mAnnotationCache == null) {
			mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
		}
	}

	/**
	 * @param c
	 *            The class to transform the DOM to
	 */
	public <E> E unmarshal(Element source, Class<E> c) throws Exception {
		// Scanning registers c's annotated fields so that getFieldInformation below can return
		// them.
		mAnnotationCache.scan(c);
		if (source == null)
			throw new IllegalArgumentException("source is null");
		if (c == null)
			throw new IllegalArgumentException("no way, don't bother me with null classes");
		ReflectedFieldInformation fieldsInfo = mAnnotationCache.getFieldInformation(c);
		Object target = null;
		// Without field information only a warning is logged and null is returned; in a nested
		// call that null is then set into the parent's field.
		if (fieldsInfo == null) {
			logger.warn("TODO: warning, no fieldsinfo for this guy " + c);
		} else {
			// The class needs a no-argument constructor; setAccessible lets a private one be used,
			// and a missing one makes getDeclaredConstructor throw NoSuchMethodException.
			Constructor<E> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			target = constructor.newInstance();

			ArrayList<AnnotationInformation> fields = fieldsInfo.getFields();
			int s = fields.size();
			for (int i = 0; i < s; i++) {
				AnnotationInformation annotationInfo = fields.get(i);
				String name;
				Field f = annotationInfo.field;
				// Type codes handled here: 0 element, 1 attribute, 2 element list, 4 text, 5
				// CDATA, 6 mixed element list; any other code throws.
				switch (annotationInfo.type) {
				case 0: {
					// element
					AnnotationScanProvider.AElementInformation info = (AnnotationScanProvider.AElementInformation) annotationInfo;
					// An empty annotation name falls back to the Java field name, e.g. a field
					// title with name "" matches the child tag title.
					if (info.name.length() == 0) {
						name = f.getName();
					} else
						name = info.name;
					Element[] childs = XMLHelper.getImmediateChilds(source, name);

					// No matching child leaves the field as the constructor set it, exactly one is
					// unmarshalled as the field's declared type, and two or more throw.
					if (childs.length != 0) {
						if (childs.length > 1)
							throw new IllegalStateException(
									"check your document structure or your Element annotation, there are multiple childs of: "
											+ name);
						Element child = childs[0];
						Object value = unmarshal(child, f.getType());
						f.set(target, value);
					}
					break;
				}
				case 1:{
					// attribute
					AnnotationScanProvider.AAttributeInformation info = (AnnotationScanProvider.AAttributeInformation) annotationInfo;
					if (info.name.length() == 0) {
						name = f.getName();
					} else
						name = info.name;
					// A missing attribute becomes null in parseValue; setting null or an unparsed
					// null into a primitive field throws inside the try below, so the field keeps
					// its constructor value.
					Attr attr = source.getAttributeNode(name);
					String attribValue = null;
					if (attr != null) {
						attribValue = attr.getValue();
					}
					Object value = parseValue(attribValue, info, f);
					try {
						f.set(target, value);
					} catch (Exception e) {
					}
					break;
				}
				case 2:{
					// element list
					AnnotationScanProvider.AElementListInformation info = (AnnotationScanProvider.AElementListInformation) annotationInfo;
					String entryNames;
					// Each immediate child with the entry tag is unmarshalled as the list's type
					// argument, e.g. List<Item> with entry item turns three item children into
					// three Item objects in document order.
					if (info.entry.length() == 0) {
						entryNames = f.getName();
					} else
						entryNames = info.entry;

					Element[] tempChilds = XMLHelper.getImmediateChilds(source, entryNames);

					Class<?> genType = getFirstGenericType(f);

					// get all the Element childs of according generic type, only supports 1 generic
					ArrayList elemsList = new ArrayList();
					int ls = tempChilds.length;
					for (int l = 0; l < ls; l++) {
						Element child = tempChilds[l];
						Object value = unmarshal(child, genType);
						elemsList.add(value);
					}
					// The field always receives a new ArrayList, empty when no child matched, so
					// its declared type must accept an ArrayList.
					f.set(target, elemsList);
					break;
				}
				case 4: {
					// text
					AnnotationScanProvider.ATextInformation info = (AnnotationScanProvider.ATextInformation) annotationInfo;
					// Uses the text of source itself rather than of a child, converted by the
					// field's type; a text annotation's datePattern applies to Date fields.
					String content = XMLHelper.getTextContent(source);
					Object value = parseValue(content, info, f);
					f.set(target, value);
					break;
				}
				case 5:
					// cdata
					String content = XMLHelper.getCDATAContent(source);
					f.set(target, content);
					break;
				case 6: {
					// mashed element list: parses every element child using the class mapped to its tag name

					AnnotationScanProvider.AMashedElementListInformation info = (AnnotationScanProvider.AMashedElementListInformation) annotationInfo;
					// Only element nodes are used. Each one is parsed with the class mapped to its
					// tag, and document order is kept. A tag without a mapped class belongs to
					// another field and is skipped.
					NodeList childs = source.getChildNodes();
					ArrayList elemsList = new ArrayList(childs.getLength());
					for (int idx = 0; idx < childs.getLength(); idx++) {
						if (childs.item(idx).getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) childs.item(idx);
							String tag = elem.getNodeName();
							Class<?> genType = info.entries.get(tag);
							if (genType == null) {
								continue;
							}
							Object value = unmarshal(elem, genType);
							elemsList.add(value);
						}
					}

					f.set(target, elemsList);

					break;
				}
				default:
					throw new RuntimeException("field has an invalid annotation type: " + c.getName() + "."
							+ f.getName() + " type:" + annotationInfo.type);
				}

			}

			if (target instanceof UnmarshalledObject) {
				((UnmarshalledObject) target).unmarshalComplete();
			}

		}
		return (E) target;
	}

	/**
	 * Returns the first type argument of a parameterized field, e.g. List<Item> gives Item; a
	 * wildcard or nested parameterized argument makes the cast throw ClassCastException.
	 */
	private Class<?> getFirstGenericType(Field f) {

		Type genericFieldType = f.getGenericType();

		if (genericFieldType instanceof ParameterizedType) {
			ParameterizedType aType = (ParameterizedType) genericFieldType;
			Type[] fieldArgTypes = aType.getActualTypeArguments();
			if (fieldArgTypes.length > 0) {
				return (Class<?>) fieldArgTypes[0];
			}
		}
		throw new RuntimeException("field has no generic declaration: " + f);
	}

	/**
	 * Null input always yields null. Otherwise the field's declared type picks a converter, then
	 * the single-text-field wrapper fallback, and if neither applies it throws.
	 */
	private Object parseValue(String value, AnnotationInformation info, Field f) {
		if (value != null) {
			int s = mConverter.length;
			Class<?> type = f.getType();

			for (int i = 0; i < s; i++) {
				TypeConverter converter = mConverter[i];
				if (converter.isType(type)) {
					return converter.convert(info, value);
				}

			}

			// An annotated class with a single Text field, such as a text wrapper, takes the value as
			// its text.
			mAnnotationCache.scan(type);
			ReflectedFieldInformation fi = mAnnotationCache.getFieldInformation(type);
			// The fallback needs exactly one annotated field with type code 4; recursing on that
			// inner field lets its own type pick the converter, e.g. a wrapper whose only field is
			// a String text field receives the attribute string there.
			if (fi != null && fi.getFields().size() == 1 && fi.getFields().get(0).type == 4) {
				AnnotationInformation text = fi.getFields().get(0);
				try {
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					Object o = constructor.newInstance();
					text.field.set(o, parseValue(value, text, text.field));
					return o;
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
			throw new RuntimeException("there is no type converter for " + type);

		}

		return null;
	}

	/**
	 * isType selects a converter by target class; convert turns a string into a value of that
	 * class, with info supplying annotation options such as a date pattern.
	 */
	private interface TypeConverter {
		Object convert(AnnotationInformation info, String in);

		boolean isType(Class<?> c);
	}

	private static class TInt implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Integer r = null;
			if (in != null) {
				try {
					// Unparsable text such as "12a" yields null rather than an exception.
					r = Integer.parseInt(in);
				} catch (Exception e) {
				}
			}

			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Integer.class || c == int.class;
		}

	}

	private static class TString implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			return in;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == String.class;
		}

	}

	private static class TLong implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Long r = null;
			try {
				// Unlike TInt there is no null check here; parseValue never passes null.
				r = Long.parseLong(in);
			} catch (Exception e) {
			}
			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Long.class || c == long.class;
		}

	}

	private static class TDouble implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Double r = null;
			try {
				r = Double.parseDouble(in);
			} catch (Exception e) {
			}
			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Double.class || c == double.class;
		}

	}

	private static class TFloat implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Float r = null;
			try {
				r = Float.parseFloat(in);
			} catch (Exception e) {
			}
			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Float.class || c == float.class;
		}

	}

	private static class TBool implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Boolean r = null;
			try {
				// Case is ignored, so "TRUE" and "1" give true and anything else, e.g. "yes",
				// gives false.
				String s = in.toLowerCase();
				r = s.equals("true") || s.equals("1");
			} catch (Exception e) {
			}
			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Boolean.class || c == boolean.class;
		}

	}

	private static class TChar implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			// An empty string yields char 0; otherwise only the first character is kept, so "abc"
			// gives 'a'.
			char r = 0;
			if (in.length() > 0) {
				r = in.charAt(0);
			}
			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Character.class || c == char.class;
		}

	}

	private static class TByte implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Number r;
			try {
				r = Byte.parseByte(in);
			} catch (Exception e) {
				// Unparsable or out-of-range text, e.g. "300" beyond the byte range of -128 to
				// 127, gives 0 instead of null.
				r = (byte) 0;
			}

			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Byte.class || c == byte.class;
		}

	}

	private static class TShort implements TypeConverter {

		@Override
		public Object convert(AnnotationInformation info, String in) {
			Number r;
			try {
				r = Short.parseShort(in);
			} catch (Exception e) {
				// As with bytes, out-of-range text such as "40000" gives 0.
				r = (short) 0;
			}

			return r;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Short.class || c == short.class;
		}

	}

	private static class TDate implements TypeConverter {

		/**
		 * One formatter is shared by every conversion made through this unmarshaller, and each
		 * call overwrites the pattern left by the previous one.
		 */
		private SimpleDateFormat mSdf;

		public TDate() {
			mSdf = new SimpleDateFormat();
		}

		@Override
		public Object convert(AnnotationInformation info, String in) {
			// The pattern comes from an attribute or text annotation and stays empty for any other
			// kind; text that fails to parse becomes Date(0), the epoch.
			String pattern = "";
			if (info instanceof AnnotationScanProvider.AAttributeInformation) {
				pattern = ((AnnotationScanProvider.AAttributeInformation) info).datePattern;
			} else if (info instanceof AnnotationScanProvider.ATextInformation) {
				pattern = ((AnnotationScanProvider.ATextInformation) info).datePattern;
			}
			mSdf.applyPattern(pattern);

			Date date;
			try {
				date = mSdf.parse(in);
			} catch (ParseException e) {
				date = new Date(0);
			}
			return date;
		}

		@Override
		public boolean isType(Class<?> c) {
			return c == Date.class;
		}

	}
}
