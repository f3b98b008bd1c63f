/*
 * Checks that CGFaster writes Java source for a serializer of a bean, that this source compiles
 * with the system Java compiler, and that the compiled class round-trips a Plant through
 * DataOutputStream and DataInputStream. Leaf and Plant are getter and setter beans whose fields
 * cover primitives, a boxed Long, a boolean with an is getter, a Date, a nested bean, and lists of
 * beans and strings. Some fields are left null to check null handling.
 */
package de.brilaro.core.io.serialization.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.brilaro.core.io.serialization.ISerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CGFasterTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Public and static because the generated SerializerPlant lives in the unnamed package and
	 * must reach these beans from there.
	 */
	public static class Leaf
	{
		private float	size;
		private String	color;

		public float getSize()
		{
			return size;
		}

		public void setSize(float size)
		{
			this.size = size;
		}

		public String getColor()
		{
			return color;
		}

		public void setColor(String color)
		{
			this.color = color;
		}
	}

	public static class Plant
	{
		private String		name;
		private int			count;
		private Long		height;
		private boolean		evergreen;
		private Date		found;
		private Leaf		main;
		private List<Leaf>	leaves;
		private List<String>	names;

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public int getCount()
		{
			return count;
		}

		public void setCount(int count)
		{
			this.count = count;
		}

		public Long getHeight()
		{
			return height;
		}

		public void setHeight(Long height)
		{
			this.height = height;
		}

		public boolean isEvergreen()
		{
			return evergreen;
		}

		public void setEvergreen(boolean evergreen)
		{
			this.evergreen = evergreen;
		}

		public Date getFound()
		{
			return found;
		}

		public void setFound(Date found)
		{
			this.found = found;
		}

		public Leaf getMain()
		{
			return main;
		}

		public void setMain(Leaf main)
		{
			this.main = main;
		}

		public List<Leaf> getLeaves()
		{
			return leaves;
		}

		public void setLeaves(List<Leaf> leaves)
		{
			this.leaves = leaves;
		}

		public List<String> getNames()
		{
			return names;
		}

		public void setNames(List<String> names)
		{
			this.names = names;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void generatedSerializerCompilesAndRoundTrips() throws Exception
	{
		File dir = tmp.newFolder();
		new CGFaster().generateSerializer(dir, Plant.class);
		// The generator names the class after the bean and writes SerializerPlant.java into the
		// given folder.
		File source = new File(dir, "SerializerPlant.java");
		// the generated class needs ISerializer and the beans; Maven's test class path is a manifest-only jar
		String cp = new File(ISerializer.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(Plant.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Null arguments use the standard streams, and a return code of 0 means the source
		// compiled; getSystemJavaCompiler returns null on a runtime without a compiler.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", cp,
				source.getPath());
		assertEquals(0, rc);

		ISerializer<Plant> serializer;
		// The test class loader is the parent, so the loaded serializer shares ISerializer and
		// Plant with the test and the cast holds; the instance is made before the loader closes.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader()))
		{
			serializer = (ISerializer<Plant>) loader.loadClass("SerializerPlant").getDeclaredConstructor().newInstance();
		}
		Leaf leaf = new Leaf();
		leaf.setSize(2.5f);
		leaf.setColor("green");
		// bare keeps a null color, to check a null string inside a list element.
		Leaf bare = new Leaf();
		bare.setSize(1f);
		// height and main are never set and must come back null.
		Plant plant = new Plant();
		plant.setName("Fern");
		plant.setCount(3);
		plant.setEvergreen(true);
		plant.setFound(new Date(1234567L));
		plant.setLeaves(Arrays.asList(leaf, bare));
		plant.setNames(Arrays.asList("Lady fern"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serializer.serialize(new DataOutputStream(bytes), plant);
		Plant copy = serializer.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals("Fern", copy.getName());
		assertEquals(3, copy.getCount());
		assertNull(copy.getHeight());
		assertEquals(true, copy.isEvergreen());
		assertEquals(new Date(1234567L), copy.getFound());
		assertNull(copy.getMain());
		assertEquals(2, copy.getLeaves().size());
		assertEquals("green", copy.getLeaves().get(0).getColor());
		assertEquals(2.5f, copy.getLeaves().get(0).getSize(), 0f);
		assertNull(copy.getLeaves().get(1).getColor());
		assertEquals(Arrays.asList("Lady fern"), copy.getNames());
	}
}
