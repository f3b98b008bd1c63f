package de.brilaro.core.beans.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flacher Container für typisierte Properties, abgelegt nach ihrem Namen.
 */
public class ObjectProperties implements Properties
{
	/**
	 * Keyed by property name; a later property with the same name replaces the earlier one. The
	 * map is a ConcurrentHashMap from createEmpty and copy, a TreeMap sorted by name otherwise
	 * (from createUnmodifiable an unmodifiable view of one).
	 */
	private Map<String, PropertyTyped<?>> properties;

	private ObjectProperties(Map<String, PropertyTyped<?>> theMap)
	{
		this.properties = theMap;
	}

	/**
	 * Erzeugt einen anfangs leeren Verbund.
	 * 
	 * @return
	 */
	public static ObjectProperties createEmpty()
	{
		return new ObjectProperties(createMap());
	}

	/**
	 * Erzeugt eine flache Kopie der gegebenen Properties.
	 * 
	 * @return
	 */
	public static ObjectProperties copy(Properties properties)
	{
		if (properties == null)
			throw new IllegalArgumentException();

		Map<String, PropertyTyped<?>> data = createMap();

		for (PropertyTyped<?> p : properties)
		{
			data.put(p.getName(), p);
		}
		return new ObjectProperties(data);
	}

	/**
	 * Erzeugt einen nach Namen sortierten Verbund aus der Liste.
	 * 
	 * @return
	 */
	public static ObjectProperties createUnmodifiable(List<PropertyTyped<?>> props)
	{
		if (props == null)
			throw new IllegalArgumentException();

		Map<String, PropertyTyped<?>> data = new TreeMap<String, PropertyTyped<?>>();

		for (PropertyTyped<?> p : props)
		{
			data.put(p.getName(), p);
		}
		Map<String, PropertyTyped<?>> unmodMap = Collections.unmodifiableMap(data);
		return new ObjectProperties(unmodMap);
	}

	/**
	 * Erzeugt einen leeren Initialzustand.
	 * 
	 * @return
	 */
	public static ObjectProperties createUnmodifiableEmpty()
	{
		return createUnmodifiable(new ArrayList<PropertyTyped<?>>(0));
	}

	/**
	 * Erzeugt einen nach Namen sortierten Verbund aus den Properties.
	 * 
	 * @param properties
	 * @return
	 */
	public static ObjectProperties createUnmodifiable(Properties properties)
	{
		if (properties == null)
			throw new IllegalArgumentException();

		return createUnmodifiable(properties.asList());
	}

	/**
	 * Liefert die Properties selbst, wenn sie bereits ObjectProperties sind,
	 * sonst einen nach Namen sortierten Verbund mit deren Inhalt.
	 */
	public static ObjectProperties wrap(Properties properties)
	{
		ObjectProperties result;
		// An ObjectProperties argument is returned as is, so changes through the result reach the
		// argument; null throws NullPointerException.
		if (properties instanceof ObjectProperties)
		{
			result = (ObjectProperties) properties;
		}
		else
		{
			Map<String, PropertyTyped<?>> data = new TreeMap<String, PropertyTyped<?>>();
			for (PropertyTyped<?> p : properties)
			{
				data.put(p.getName(), p);
			}
			result = new ObjectProperties(data);
		}
		return result;
	}

	private static Map<String, PropertyTyped<?>> createMap()
	{
		// Initial capacity 16, load factor 0.9, concurrency level 1: sized for one updating
		// thread. ConcurrentHashMap rejects null keys and values.
		return new ConcurrentHashMap<String, PropertyTyped<?>>(16, 0.9f, 1);
	}

	@Override
	public PropertyTyped<?> getProperty(String name)
	{
		return properties.get(name);
	}

	/**
	 * Liefert eine Kopie der enthaltenen Properties als Liste.
	 * 
	 * @return
	 */
	@Override
	public List<PropertyTyped<?>> asList()
	{
		// A copy, so callers may change it, and iterating stays unaffected by later puts or
		// removes.
		return new ArrayList<>(properties.values());
	}

	/**
	 * Legt das Property unter seinem Namen ab.
	 * 
	 * @param property
	 */
	@Override
	public void putProperty(PropertyTyped<?> property)
	{
		// Null is rejected with IllegalArgumentException before either map type would throw
		// NullPointerException on a null key.
		if (property == null || property.getName() == null)
			throw new IllegalArgumentException();

		properties.put(property.getName(), property);
	}

	/**
	 * Löscht ein explizites Property.
	 */
	@Override
	public PropertyTyped<?> removeProperty(String name)
	{
		if (name == null)
			throw new IllegalArgumentException();

		return properties.remove(name);
	}

	/**
	 * Wenn das Property vorhanden ist und exakt den gewünschten Typ hat, wird
	 * es geliefert, sonst null.
	 * 
	 * @see #getProperty(String)
	 * @param name
	 * @param type
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> PropertyTyped<T> getProperty(String name, Class<T> type)
	{
		PropertyTyped<?> property = getProperty(name);

		// Only an exact Class match counts: a property of type Integer asked for with Number.class
		// yields null.
		if (property == null)
			property = null;
		else if (property.getType() != type)
			property = null;

		return (PropertyTyped<T>) property;
	}

	/**
	 * Fragt {@link #getProperty(String, Class)} ab und liefert direkt dessen Wert oder null.
	 * 
	 * @param name
	 * @param type
	 * @return
	 */
	@Override
	public <T> T getPropertyValue(String name, Class<T> type)
	{
		PropertyTyped<T> p = getProperty(name, type);
		// null stands for missing, wrong type or a null value alike.
		return p == null ? null : p.getValue();
	}

	@Override
	public Iterator<PropertyTyped<?>> iterator()
	{
		return asList().iterator();
	}

	public static <T> PropertyTyped<T> createReadOnlyProperty(Object bean, String name, Class<T> type, T value)
	{
		return new ObjectPropertyReadOnly<T>(bean, name, type, value);
	}

	public static <T> PropertyTyped<T> createReadOnlyProperty(String name, Class<T> type, T value)
	{
		return new ObjectPropertyReadOnly<T>(null, name, type, value);
	}
}
