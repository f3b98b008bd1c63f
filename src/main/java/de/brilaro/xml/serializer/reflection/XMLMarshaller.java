/*
 * Writes an annotated Java object into a DOM element by reflection. Field descriptions per class
 * come from a shared ReflectionCache filled by an AnnotationScanProvider. The public marshal scans
 * the object's class, and the private marshal then walks the described fields and appends
 * attributes, child elements, element lists, text or CDATA, recursing into nested objects.
 * getRootName reads a class's Root annotation and backs XMLHelper.XMLMeta.
 */
package de.brilaro.xml.serializer.reflection;

import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AAttributeInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.ACDATAInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.ATextInformation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a XML-Marshaler which supports the annotation stuff.
 */
public class XMLMarshaller
{
	private static Logger logger = LoggerFactory.getLogger(XMLMarshaller.class);
	private ReflectionCache mAnnotationCache;
	boolean debugOut;

	/**
	 * Reuses the cache from ReflectionCache.getInstance and creates one only when that returns
	 * null.
	 */
	public XMLMarshaller()
	{
		this.mAnnotationCache = ReflectionCache.getInstance();
		if (this.mAnnotationCache == null)
		{
			this.mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
		}
	}

	/**
	 * Marshals the object into an existing node.
	 * 
	 * @param target
	 *            the node will be filled
	 * @param obj
	 * @throws Exception
	 */
	public void marshal(Element target, Object obj) throws Exception
	{
		// Only the top-level class is scanned here; nested values and list entries rely on
		// whatever the cache already holds for their classes.
		mAnnotationCache.scan(obj.getClass());
		marshal(target.getOwnerDocument(), target, obj);
	}

	/**
	 * If set true, a warning is logged for objects without field information.
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug)
	{
		debugOut = debug;
	}

	/**
	 * Fields are handled in the order the cache returns them, and each node is appended as it is
	 * produced, so that order becomes the output order.
	 */
	private void marshal(Document doc, Element parent, Object obj) throws Exception
	{
		if (parent == null)
		{
			throw new IllegalArgumentException("parent is null");
		}
		if (obj == null)
		{
			throw new IllegalArgumentException("no way, don't bother me with null objects");
		}

		// before marshualling: Let the instance do optional work and
		// preparation for marshalling
		if (obj instanceof MarshalledObject)
		{
			MarshalledObject mo = (MarshalledObject) obj;
			mo.beforeMarshal();
		}

		// A null result leaves the object contributing nothing, so any element created for it
		// stays empty.
		ReflectedFieldInformation fieldsInfo = mAnnotationCache.getFieldInformation(obj.getClass());
		if (fieldsInfo == null)
		{
			if (debugOut)
				logger.warn("TODO: warning, no fieldsinfo for this guy "
						+ obj.getClass());
		}
		else
		{
			ArrayList<AnnotationInformation> fields = fieldsInfo.getFields();
			int fieldCount = fields.size();
			for (int i = 0;i < fieldCount;i++)
			{
				final AnnotationInformation annotationInfo = fields.get(i);
				final Field field = annotationInfo.field;

				// The type code picks the handler: 0 element, 1 attribute, 2 element list, 4 text,
				// 5 CDATA; any other code throws. A null value throws when the annotation is
				// required and is otherwise skipped.
				switch (annotationInfo.type)
				{
					case 0:
					{
						AElementInformation info = (AElementInformation) annotationInfo;
						String name;
						// An empty annotation name falls back to the Java field name, so a field
						// street gives <street>.
						if (info.name.length() == 0)
						{
							name = field.getName();
						}
						else
						{
							name = info.name;
						}

						Object value = field.get(obj);
						if (value == null)
						{
							if (info.required)
							{
								throw new IllegalArgumentException("got an element which is null but is required: "
										+ obj.getClass().getName() + "." + field.getName());
							}
							else
							{
								break;
							}
						}

						// The child is attached before recursing, so the nested object's
						// attributes and children land inside it.
						Element elem = doc.createElement(name);
						parent.appendChild(elem);

						marshal(doc, elem, value);
						break;
					}
					case 1:
					{
						final AAttributeInformation info = (AAttributeInformation) annotationInfo;
						final String name;
						if (info.name.length() == 0)
						{
							name = field.getName();
						}
						else
						{
							name = info.name;
						}

						final Object value = field.get(obj);
						if (value == null)
						{
							if (info.required)
							{
								throw new IllegalArgumentException("got an attribute which is null but is required: "
										+ obj.getClass().getName() + "." + field.getName());
							}
							else
							{
								break;
							}
						}
						if (value != null)
						{
							// A second field with the same attribute name overwrites the first.
							String converted = convert(info, value);
							parent.setAttribute(name, converted);
						}
						break;

					}
					case 2:
					{
						// No wrapper element is written; each entry becomes a sibling directly
						// under parent. Two items with entry "item" give two <item> children.
						AElementListInformation info = (AElementListInformation) annotationInfo;
						final String entryNames;
						if (info.entry.length() == 0)
						{
							entryNames = field.getName();
						}
						else
						{
							entryNames = info.entry;
						}

						final Object value = field.get(obj);
						if (value == null)
						{
							if (info.required)
							{
								throw new IllegalArgumentException("got an elementlist which is null but is required: "
										+ obj.getClass().getName() + "." + field.getName());
							}
							else
							{
								break;
							}
						}

						if (!(value instanceof List<?>))
						{
							throw new IllegalArgumentException("got an elementlist but is not of type java.util.List<?>: "
									+ obj.getClass().getName() + "." + field.getName());
						}

						List<?> list = (List<?>) value;
						final int listSize = list.size();

						// Null entries are logged and skipped, so fewer elements than list entries
						// can result.
						for (int index = 0;index < listSize;index++)
						{
							Object item = list.get(index);
							if (item == null)
							{
								LoggerFactory.getLogger(getClass()).warn("cannot handle null entry in list {}",
										obj.getClass().getName() + "." + field.getName());
							}
							else
							{
								Element elem = doc.createElement(entryNames);
								parent.appendChild(elem);

								marshal(doc, elem, item);
							}
						}

						break;
					}

					case 4:
					{

						final ATextInformation info = (ATextInformation) annotationInfo;
						final Object value = field.get(obj);
						if (value == null)
						{
							if (info.required)
							{
								throw new IllegalArgumentException("got a text which is null but is required: "
										+ obj.getClass().getName() + "." + field.getName());
							}
							break;
						}

						if (value != null)
						{
							String converted = convert(info, value);
							// Appends rather than replaces, so several text fields on one class
							// produce concatenated text.
							XMLHelper.setTextContent(parent, converted);
						}
						break;

					}

					case 5:
					{
						final ACDATAInformation info = (ACDATAInformation) annotationInfo;
						final Object value = field.get(obj);
						if (value == null)
						{
							if (info.required)
							{
								throw new IllegalArgumentException("got a cdata which is null but is required: "
										+ obj.getClass().getName() + "." + field.getName());
							}
							break;
						}

						if (value != null)
						{
							// CDATA always uses toString, because it has no boolean or date
							// options.
							String converted = value.toString();

							XMLHelper.setCDATACOntent(parent, converted);
						}
						break;

					}

					default:
						throw new RuntimeException("field has an invalid annotation type: " + obj.getClass().getName()
								+ "." + field.getName() + " type:" + annotationInfo.type);
				}

			}
		}
	}

	/**
	 * For attributes, a Boolean becomes "1" or "0" only when boolNumber is set, otherwise "true"
	 * or "false" via toString, and a Date is formatted with datePattern. The class checks are
	 * exact, so a Date subclass falls through to toString.
	 */
	private String convert(AnnotationInformation info, Object value)
	{
		// type 1 marks attribute information
		if (info.type == 1)
		{
			AAttributeInformation ainfo = (AAttributeInformation) info;
			if (Boolean.class == value.getClass())
			{
				if (ainfo.boolNumber)
				{
					Boolean flag = (Boolean) value;
					return flag.booleanValue() ? "1" : "0";
				}
			}

			if (Date.class == value.getClass())
			{
				// A fresh formatter is built on each call and formats in the default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat(ainfo.datePattern);
				return sdf.format((Date) value);
			}

		}
		// type 4 marks text information, whose dates take the text annotation's pattern
		if (info.type == 4 && Date.class == value.getClass())
		{
			return new SimpleDateFormat(((ATextInformation) info).datePattern).format((Date) value);
		}
		return value.toString();
	}

	/**
	 * returns the root element name by the given class instance Prio 1 are the
	 * annotation and name defined in that
	 * 
	 * @param c
	 * @return
	 */
	public static String getRootName(Class<?> c)
	{
		ReflectionCache cache = ReflectionCache.getInstance();
		if (cache == null)
		{
			cache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
		}
		// The class is scanned before its class information is read, so the lookup below finds
		// data for c.
		cache.scan(c);
		Annotation annotation = cache.getClassInformation(c).getClassAnnotations();

		// Throws for a class with no class annotation and for one whose annotation is not Root.
		if (annotation == null || !(annotation instanceof Root))
		{
			throw new IllegalArgumentException("the class is not annotated with the root annotation: " + c.getName());
		}

		final String name = ((Root) annotation).name();
		// An empty Root name falls back to the simple class name: @Root without a name on class
		// Address gives "Address".
		if (name.length() == 0)
		{
			return c.getSimpleName();
		}
		return name;

	}

	/**
	 * Returns the root name defined by the given instance
	 * 
	 * @param obj
	 * @return
	 */
	public static String getRootName(Object obj)
	{
		Class c = obj.getClass();
		return getRootName(c);
	}

}
