/*
 * Generates Java source for a class that writes and reads a bean graph over DataOutput and
 * DataInput. generateSerializer emits the ISerializer wrapper; process then walks the root class's
 * get/set/is property pairs found by listProperties and, through BeanProperty.write and read,
 * emits one static marshal and one unmarshal method per class. It recurses into nested bean and
 * list element types along the way. Each class's methods are cached in the shared classes map, so
 * every class is emitted once, and the generated methods call each other by the names from
 * genMarshalMethodName and genUnmarshalMethodName. Both directions are built from the same
 * property list in the same order, which keeps the byte layout of writer and reader aligned.
 */
package de.brilaro.core.io.serialization.codegen;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CGFaster {

	/**
	 * Keyed by Class identity, with one Serializer per processed class and a null value while that
	 * class is still being processed. It lives as long as the instance, so a second
	 * generateSerializer call on the same instance also emits the methods collected by earlier
	 * calls.
	 */
	private Map<Class<?>, Serializer> classes = new IdentityHashMap<Class<?>, Serializer>();

	public void generateSerializer(File folder, Class<?> clazz) throws IOException {
		String s = generateSerializer(clazz);
		// The file name follows the generated class name, e.g. SerializerPerson.java for a class
		// Person, so it matches the public class the source declares.
		UtilText.writeUTF(new File(folder, "Serializer" + clazz.getSimpleName() + ".java"), s);
	}

	public String generateSerializer(Class<?> clazz) {
		SourceBuilder sb = new SourceBuilder();

		// The generated class has no package declaration and is named after the simple name only.
		// Its two interface methods just delegate to the root class's static marshal and unmarshal
		// methods.
		sb.appendLine("public class ", "Serializer", clazz.getSimpleName(), " implements ", ISerializer.class.getName(),
				"<", getCName(clazz), "> {");
		sb.appendLine("public void serialize(java.io.DataOutput out, ", getCName(clazz), " e) throws Exception {");
		sb.appendLine(genMarshalMethodName(clazz), "(out,e);");
		sb.endMethod();
		sb.appendLine("public ", getCName(clazz), " deserialize(java.io.DataInput in) throws Exception {");
		sb.appendLine("  return ", genUnmarshalMethodName(clazz), "(in);");
		sb.endMethod();

		// process must run before the loop so that the root and every class it reaches have their
		// methods in classes. The static methods may be emitted in any map order, because Java
		// resolves calls regardless of declaration order.
		process(clazz);
		for (Serializer m : classes.values()) {
			sb.appendLine(m.marshaller.toString());
			sb.appendLine(m.unmarshaller.toString());
		}
		sb.endClass();
		return sb.toString();
	}

	/**
	 * A null class throws IllegalArgumentException. A List property with no type argument leads
	 * here too, because getFirstGenericType then yields null and processValueType rejects it.
	 */
	private void process(Class<?> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException();
		}

		if (!classes.containsKey(clazz)) {
			classes.put(clazz, null); // to prevent re-entrance in case of recursions

			List<BeanProperty> properties = listProperties(clazz);

			SourceBuilder marshal = new SourceBuilder();
			marshal.appendLine("public static void ", genMarshalMethodName(clazz), "(java.io.DataOutput out, ",
					getCName(clazz), " entity) throws java.io.IOException {");

			SourceBuilder unmarshal = new SourceBuilder();
			unmarshal.appendLine("public static ", getCName(clazz), " ", genUnmarshalMethodName(clazz),
					" (java.io.DataInput in) throws java.io.IOException {");
			// The generated reader needs a public no-argument constructor on clazz. Properties
			// whose presence flag reads false keep whatever that constructor set.
			unmarshal.appendLine(getCName(clazz), " entity = new ", getCName(clazz), "();");
			for (BeanProperty p : properties) {
				genProperty(p, marshal, unmarshal);
				// List elements try the value-type path first, and only other element types are
				// processed as beans. Non-list properties recurse only when BeanProperty has no
				// direct encoding for them; for example, an Address property of Person triggers
				// process(Address.class).
				if (List.class.isAssignableFrom(p.type)) {
					Class<?> listGenericType = getFirstGenericType(p.genericType);
					if (!processValueType(listGenericType)) {
						process(listGenericType);
					}
				} else {
					if (!(p.directlySupported(p.type))) {
						process(p.type);
					}
				}
			}
			marshal.endMethod();
			unmarshal.appendLine("return entity;");
			unmarshal.endMethod();
			Serializer ser = new Serializer();
			ser.setMarshaller(marshal);
			ser.setUnmarshaller(unmarshal);
			ser.marshallerName = genMarshalMethodName(clazz);
			ser.unmarshallerName = genUnmarshalMethodName(clazz);
			// Replaces the null placeholder, so the loop in generateSerializer finds complete
			// builders.
			classes.put(clazz, ser);
		}
	}

	/**
	 * Emits marshal and unmarshal methods for a text, boxed number or boolean list element, each
	 * value led by a presence flag. Returns false for any other type.
	 */
	private boolean processValueType(Class<?> clazz) {
		String w;
		String r;
		if (clazz == String.class) {
			w = "out.writeUTF(entity);";
			r = "in.readUTF()";
		} else if (clazz == Integer.class) {
			w = "out.writeInt(entity);";
			r = "in.readInt()";
		} else if (clazz == Long.class) {
			w = "out.writeLong(entity);";
			r = "in.readLong()";
		} else if (clazz == Float.class) {
			w = "out.writeFloat(entity);";
			r = "in.readFloat()";
		} else if (clazz == Boolean.class) {
			w = "out.writeBoolean(entity);";
			r = "in.readBoolean()";
		} else {
			return false;
		}
		// Skipped when the methods already exist, so two list properties with the same element
		// type share one pair of methods.
		if (!classes.containsKey(clazz)) {
			SourceBuilder marshal = new SourceBuilder();
			marshal.appendLine("public static void ", genMarshalMethodName(clazz), "(java.io.DataOutput out, ",
					getCName(clazz), " entity) throws java.io.IOException {");
			// Each element carries its own presence flag: after the size, an Integer list [5,
			// null] writes true, 5, false.
			marshal.appendLine("out.writeBoolean(entity != null);");
			marshal.appendLine("if (entity != null)");
			marshal.appendLine("    ", w);
			marshal.endMethod();
			SourceBuilder unmarshal = new SourceBuilder();
			unmarshal.appendLine("public static ", getCName(clazz), " ", genUnmarshalMethodName(clazz),
					" (java.io.DataInput in) throws java.io.IOException {");
			unmarshal.appendLine("return in.readBoolean() ? ", r, " : null;");
			unmarshal.endMethod();
			Serializer ser = new Serializer();
			ser.setMarshaller(marshal);
			ser.setUnmarshaller(unmarshal);
			ser.marshallerName = genMarshalMethodName(clazz);
			ser.unmarshallerName = genUnmarshalMethodName(clazz);
			classes.put(clazz, ser);
		}
		return true;
	}

	/**
	 * Turns a binary name into source form, e.g. a.b.Outer$Inner into a.b.Outer.Inner.
	 * Pattern.quote is needed because replaceAll takes a regex, in which $ is a metacharacter.
	 */
	private String getCName(Class<?> clazz) {
		return clazz.getName().replaceAll(Pattern.quote("$"), ".");
	}

	/**
	 * Replacing . and $ with _ gives a valid identifier per class, e.g. marshal_a_b_Outer_Inner.
	 * Definitions and call sites both come from this helper, so their names match.
	 */
	private String genMarshalMethodName(Class<?> clazz) {
		return "marshal_" + clazz.getName().replaceAll(Pattern.quote("."), "_")
				.replaceAll(Pattern.quote("$"), "_");
	}

	private String genUnmarshalMethodName(Class<?> clazz) {
		return "unmarshal_" + clazz.getName().replaceAll(Pattern.quote("."), "_")
				.replaceAll(Pattern.quote("$"), "_");
	}

	/**
	 * Appends the write statements for one property to marshal and the matching read statements to
	 * unmarshal, using the generated local names entity, out and in. It returns read's result,
	 * which is always true.
	 */
	private static boolean genProperty(BeanProperty property, SourceBuilder marshal, SourceBuilder unmarshal) {
		property.write(marshal, "entity", "out");
		return property.read(unmarshal, "entity", "in");
	}

	/**
	 * Returns the first type argument, e.g. Address for List<Address>, or null for a raw type. The
	 * cast throws ClassCastException when that argument is not a plain class, such as in
	 * List<List<String>>.
	 */
	private static Class<?> getFirstGenericType(Type genericFieldType) {
		if (genericFieldType instanceof ParameterizedType) {
			ParameterizedType aType = (ParameterizedType) genericFieldType;
			Type[] fieldArgTypes = aType.getActualTypeArguments();
			if (fieldArgTypes.length > 0) {
				return (Class<?>) fieldArgTypes[0];
			}
		}
		return null;
	}

	/**
	 * Pairs getters and setters by the name left after stripping get, set or is, case-sensitively:
	 * getName and setName both give Name. Each pass takes the first remaining method and removes
	 * every later method with the same name. The property is kept only if both a getter and a
	 * setter were found; unpaired ones are logged and dropped.
	 */
	public List<BeanProperty> listProperties(Class<?> clazz) {
		ArrayList<BeanProperty> props = new ArrayList<BeanProperty>();
		LinkedList<Method> meths = new LinkedList<Method>();
		listRecursiveAllPublicMethods(clazz, meths);
		BeanProperty property;

		while (meths.size() > 0) {
			property = new BeanProperty();
			Method m = meths.removeFirst();
			property.name = getBeanName(m);
			if (isBoolGetter(m.getName()) || isGetter(m.getName())) {
				property.getter = m.getName();
			} else {
				property.setter = m.getName();
			}
			// Taken from the first method even when it is a setter, whose return type is void. A
			// matching getter found below overwrites type and genericType, so a kept property
			// carries a getter's return type.
			property.type = m.getReturnType();
			property.parent = clazz;
			property.genericType = m.getGenericReturnType();

			Iterator<Method> it = meths.iterator();
			while (it.hasNext()) {
				Method nm = it.next();
				String nname = getBeanName(nm);
				if (nname.equals(property.name)) {
					// A later getter replaces an earlier one, while only the first setter is kept.
					// Subclass methods are listed before superclass ones, so a subclass setter
					// wins over an inherited one.
					if (isBoolGetter(nm.getName()) || isGetter(nm.getName())) {
						property.getter = nm.getName();
						property.type = nm.getReturnType();
						property.genericType = nm.getGenericReturnType();
					} else {
						if (property.setter == null) {
							if (isSetter(nm.getName())) {
								property.setter = nm.getName();
							}
						}
					}
					// Removing matched methods stops them from starting a property of their own on
					// a later pass.
					it.remove();
				}

			}
			if (property.getter == null || property.setter == null) {
				log("not a complete bean property " + property);
			} else {
				props.add(property);
				log("found " + property);
			}
		}

		return props;
	}

	private static void log(String m) {
		System.out.println(m);
	}

	/**
	 * Collects public, non-abstract get/set/is methods from clazz first, then walks up the
	 * superclass chain. The walk stops before Object, so getClass is never collected; for an
	 * interface it stops at once, because its superclass is null.
	 */
	public static void listRecursiveAllPublicMethods(Class<?> clazz, List<Method> meths) {
		Method[] ms = clazz.getDeclaredMethods();
		if (ms != null) {
			for (Method m : ms) {
				if (Modifier.isPublic(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers())) {
					if (m.getName().startsWith("get") || m.getName().startsWith("set") || m.getName().startsWith("is")) {
						meths.add(m);
					}
				}
			}
			if (clazz.getSuperclass() != Object.class && clazz.getSuperclass() != null) {
				listRecursiveAllPublicMethods(clazz.getSuperclass(), meths);
			}
		}
	}

	private static boolean isGetter(String n) {
		return n.startsWith("get");
	}

	private static boolean isSetter(String n) {
		return n.startsWith("set");
	}

	private static boolean isBoolGetter(String n) {
		return n.startsWith("is");
	}

	/**
	 * Strips the prefix: getAge and setAge give Age, and isActive gives Active.
	 */
	private static String getBeanName(Method m) {
		String n = m.getName();
		String s;
		if (isGetter(n)) {
			s = n.substring(3);
		} else if (isSetter(n)) {
			s = n.substring(3);
		} else if (isBoolGetter(n)) {
			s = n.substring(2);
		} else {
			throw new IllegalArgumentException("not a bean pattern: " + n);
		}
		return s;
	}

	/**
	 * One bean property with its accessor names and types. write and read append the generated
	 * statements for it, choosing the encoding from type.
	 */
	public class BeanProperty {
		private Type genericType;
		private String getter;
		private String name;
		private Class<?> parent;
		private String setter;
		private Class<?> type;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}

		public String getGetter() {
			return getter;
		}

		public void setGetter(String getter) {
			this.getter = getter;
		}

		public String getSetter() {
			return setter;
		}

		public void setSetter(String setter) {
			this.setter = setter;
		}

		public Class<?> getParent() {
			return parent;
		}

		public void setParent(Class<?> parent) {
			this.parent = parent;
		}

		@Override
		public String toString() {
			return "BeanProperty [parent=" + parent + ", name=" + name + ", type=" + type + ", genericType="
					+ genericType + ", getter=" + getter + ", setter=" + setter + "]";
		}

		public Type getGenericType() {
			return genericType;
		}

		public void setGenericType(Type genericType) {
			this.genericType = genericType;
		}

		/**
		 * These are the types with an inline encoding in write and read. Any other type goes to
		 * writeAsObject and makes process recurse into it.
		 */
		private boolean directlySupported(Class<?> type) {
			return type == int.class || type == Integer.class || type == String.class || type == long.class
					|| type == Long.class || type == boolean.class || type == Boolean.class || type == Date.class
					|| List.class.isAssignableFrom(type) || type == float.class || type == Float.class;
		}

		/**
		 * The branch order must match read, because writer and reader have to agree on each type's
		 * encoding. Primitives are written bare; boxed types, String, Date, lists and beans are
		 * preceded by a boolean presence flag.
		 */
		public boolean write(SourceBuilder sb, String instance, String out) {
			if (type == int.class) {
				writeAsInt(sb, instance, out);
			} else if (type == Integer.class) {
				writeAsInteger(sb, instance, out);
			} else if (type == String.class) {
				writeAsString(sb, instance, out);
			} else if (type == long.class) {
				writeAsLong(sb, instance, out);
			} else if (type == Long.class) {
				writeAsLongO(sb, instance, out);
			} else if (type == boolean.class) {
				writeAsBool(sb, instance, out);
			} else if (type == Boolean.class) {
				writeAsBoolean(sb, instance, out);
			} else if (type == Date.class) {
				writeAsDate(sb, instance, out);
			} else if (List.class.isAssignableFrom(type)) {
				writeAsList(sb, instance, out, CGFaster.getFirstGenericType(genericType));
			} else if (type == float.class) {
				writeAsFloat(sb, instance, out);
			} else if (type == Float.class) {
				writeAsFloatO(sb, instance, out);
			} else {
				writeAsObject(sb, instance, out, type);
			}

			return true;
		}

		/**
		 * Reads in the same order and format as write. When the presence flag is false, the setter
		 * is not called at all.
		 */
		public boolean read(SourceBuilder sb, String instance, String in) {
			if (type == int.class) {
				readAsInt(sb, instance, in);
			} else if (type == Integer.class) {
				readAsInteger(sb, instance, in);
			} else if (type == String.class) {
				readAsString(sb, instance, in);
			} else if (type == long.class) {
				readAsLong(sb, instance, in);
			} else if (type == Long.class) {
				readAsLongO(sb, instance, in);
			} else if (type == boolean.class) {
				readAsBool(sb, instance, in);
			} else if (type == Boolean.class) {
				readAsBoolean(sb, instance, in);
			} else if (type == Date.class) {
				readAsDate(sb, instance, in);
			} else if (List.class.isAssignableFrom(type)) {
				readAsList(sb, instance, in, CGFaster.getFirstGenericType(genericType));
			} else if (type == float.class) {
				readAsFloat(sb, instance, in);
			} else if (type == Float.class) {
				readAsFloatO(sb, instance, in);
			} else {
				readAsObject(sb, instance, in, type);
			}
			return true;
		}

		private void writeAsInt(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeInt(", instance, ".", getter, "());");
		}

		private void readAsInt(SourceBuilder sb, String instance, String in) {
			sb.appendLine(instance, ".", setter, "(", in, ".readInt());");
		}

		private void writeAsFloat(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeFloat(", instance, ".", getter, "());");
		}

		private void readAsFloat(SourceBuilder sb, String instance, String in) {
			sb.appendLine(instance, ".", setter, "(", in, ".readFloat());");
		}

		private void writeAsBool(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "());");
		}

		private void readAsBool(SourceBuilder sb, String instance, String in) {
			sb.appendLine(instance, ".", setter, "(", in, ".readBoolean());");
		}

		private void writeAsLong(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeLong(", instance, ".", getter, "());");
		}

		private void readAsLong(SourceBuilder sb, String instance, String in) {
			sb.appendLine(instance, ".", setter, "(", in, ".readLong());");
		}

		private void writeAsInteger(SourceBuilder sb, String instance, String out) {
			// For getter getAge on entity this emits out.writeBoolean(entity.getAge() != null),
			// followed by a guarded out.writeInt(entity.getAge()), so the getter runs up to three
			// times.
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			sb.appendLine("    ", out, ".writeInt(", instance, ".", getter, "());");
		}

		private void readAsInteger(SourceBuilder sb, String instance, String in) {
			sb.appendLine("if (", in, ".readBoolean())");
			sb.appendLine("    ", instance, ".", setter, "(", in, ".readInt());");
		}

		private void writeAsLongO(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			sb.appendLine("    ", out, ".writeLong(", instance, ".", getter, "());");
		}

		private void readAsLongO(SourceBuilder sb, String instance, String in) {
			sb.appendLine("if (", in, ".readBoolean())");
			sb.appendLine("    ", instance, ".", setter, "(", in, ".readLong());");
		}

		private void writeAsFloatO(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			sb.appendLine("    ", out, ".writeFloat(", instance, ".", getter, "());");
		}

		private void readAsFloatO(SourceBuilder sb, String instance, String in) {
			sb.appendLine("if (", in, ".readBoolean())");
			sb.appendLine("    ", instance, ".", setter, "(", in, ".readFloat());");
		}

		private void writeAsString(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			sb.appendLine("    ", out, ".writeUTF(", instance, ".", getter, "());");
		}

		private void readAsString(SourceBuilder sb, String instance, String in) {
			sb.appendLine("if (", in, ".readBoolean())");
			sb.appendLine("    ", instance, ".", setter, "(", in, ".readUTF());");
		}

		private void writeAsBoolean(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			sb.appendLine("    ", out, ".writeBoolean(", instance, ".", getter, "());");
		}

		private void readAsBoolean(SourceBuilder sb, String instance, String in) {
			sb.appendLine("if (", in, ".readBoolean())");
			sb.appendLine("    ", instance, ".", setter, "(", in, ".readBoolean());");
		}

		private void writeAsDate(SourceBuilder sb, String instance, String out) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			// A Date travels as its millisecond value from getTime and is rebuilt with new
			// Date(long) on read.
			sb.appendLine("    ", out, ".writeLong(", instance, ".", getter, "().getTime());");
		}

		private void readAsDate(SourceBuilder sb, String instance, String in) {
			sb.appendLine("if (", in, ".readBoolean())");
			sb.appendLine("    ", instance, ".", setter, "(new java.util.Date(", in, ".readLong()));");
		}

		/**
		 * Layout: presence flag, int size, then each element through the element type's marshal
		 * method; e.g. [a, b] yields true, 2, a, b. process ensures that method exists in the
		 * generated class.
		 */
		private void writeAsList(SourceBuilder sb, String instance, String out, Class<?> generic) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null){");
			sb.appendLine("    ", out, ".writeInt(", instance, ".", getter, "().size());");
			sb.appendLine("    for (int i=0;i<", instance, ".", getter, "().size();i++)");
			String marshal = genMarshalMethodName(generic);
			sb.appendLine("           ", marshal, "(", out, ",", instance, ".", getter, "().get(i));");
			sb.appendLine("}");
		}

		/**
		 * Always builds an ArrayList, so the setter must accept one. A list written as null reads
		 * back as no setter call.
		 */
		private void readAsList(SourceBuilder sb, String instance, String in, Class<?> generic) {

			sb.appendLine("if (", in, ".readBoolean()) {");
			sb.appendLine("    final int s = ", in, ".readInt();");
			sb.appendLine("    java.util.ArrayList<", getCName(generic), "> list = new java.util.ArrayList<",
					getCName(generic), ">();");
			sb.appendLine("    for (int i=0;i<s;i++)");
			String unmarshal = genUnmarshalMethodName(generic);
			sb.appendLine("           list.add(", unmarshal, "(", in, "));");
			sb.appendLine("    ", instance, ".", setter, "(list);");
			sb.appendLine("}");
		}

		/**
		 * Nested beans are written inline after the presence flag, through the generated marshal
		 * method named after the property type.
		 */
		private void writeAsObject(SourceBuilder sb, String instance, String out, Class<?> type) {
			sb.appendLine(out, ".writeBoolean(", instance, ".", getter, "() != null);");
			sb.appendLine("if (", instance, ".", getter, "() != null)");
			String marshal = genMarshalMethodName(type);
			sb.appendLine("    ", marshal, "(", out, ",", instance, ".", getter, "());");
		}

		private void readAsObject(SourceBuilder sb, String instance, String in, Class<?> type) {

			sb.appendLine("if (", in, ".readBoolean())");
			String unmarshal = genUnmarshalMethodName(type);
			sb.appendLine("    ", instance, ".", setter, "(", unmarshal, "(", in, "));");
		}

	}

	/**
	 * Holds the generated source for one class, that is, its marshal and unmarshal method texts
	 * and their names.
	 */
	private static class Serializer {
		private SourceBuilder marshaller;
		private String marshallerName;
		private SourceBuilder unmarshaller;
		private String unmarshallerName;

		public String getMarshallerName() {
			return marshallerName;
		}

		public void setMarshallerName(String marshallerName) {
			this.marshallerName = marshallerName;
		}

		public String getUnmarshallerName() {
			return unmarshallerName;
		}

		public void setUnmarshallerName(String unmarshallerName) {
			this.unmarshallerName = unmarshallerName;
		}

		public SourceBuilder getMarshaller() {
			return marshaller;
		}

		public void setMarshaller(SourceBuilder marshaller) {
			this.marshaller = marshaller;
		}

		public SourceBuilder getUnmarshaller() {
			return unmarshaller;
		}

		public void setUnmarshaller(SourceBuilder unmarshaller) {
			this.unmarshaller = unmarshaller;
		}

	}
}
