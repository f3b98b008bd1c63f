/*
 * Wraps a DOM Element with helpers for finding children by name or slash-separated path, typed
 * attribute access, text and CDATA reads, and depth-first traversal. New children and comments are
 * created through the owner document and appended as the last child. Every child is returned as a
 * fresh XMLElement over the same DOM node, so changes through any wrapper show up in the DOM.
 * getChildElements and iteration use a snapshot list, cached on this wrapper at the first call.
 */
package de.brilaro.core.xml.dom;

import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A wrapper around a W3C DOM element.
 */
public class XMLElement implements Iterable<XMLElement>
{

	/**
	 * Built on the first getChildElements call and kept; children added later through this wrapper
	 * are not in it.
	 */
	private WrappedList elems;
	private Element element;

	public XMLElement(Element element)
	{
		this.element = element;
	}

	/**
	 * The list is a snapshot of the direct element children at the time of the first call. Text,
	 * comment and other nodes are left out.
	 */
	public List<XMLElement> getChildElements()
	{
		if (elems == null)
		{
			elems = new WrappedList();
		}
		return elems;
	}

	public XMLElement createChildElement(String name)
	{
		// The new element comes from the owner document, so it belongs to the same tree; it is
		// appended after all existing children.
		Element other = element.getOwnerDocument().createElement(name);
		element.appendChild(other);
		return new XMLElement(other);
	}

	public XMLComment createComment(String comment)
	{
		XMLComment res = new XMLComment(element.getOwnerDocument().createComment(comment));

		element.appendChild(res.getDelegate());

		return res;
	}

	@Override
	public Iterator<XMLElement> iterator()
	{
		return getChildElements().iterator();
	}

	/**
	 * Holds only the Element nodes in document order. Iteration wraps them on demand.
	 */
	private class WrappedList implements List<XMLElement>
	{
		private List<Element> children;

		public WrappedList()
		{
			refresh();
		}

		/**
		 * Called only from the constructor, so the snapshot is fixed once the list exists.
		 */
		private void refresh()
		{

			NodeList nl = element.getChildNodes();
			ArrayList<Element> elems = new ArrayList<Element>(nl.getLength());
			for (int i = 0; i < nl.getLength(); ++i)
			{
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					elems.add((Element) nl.item(i));
				}
			}
			children = elems;
		}

		@Override
		public boolean add(XMLElement element)
		{
			return false;
		}

		@Override
		public void add(int index, XMLElement element)
		{

		}

		@Override
		public boolean addAll(Collection<? extends XMLElement> c)
		{
			return false;
		}

		@Override
		public boolean addAll(int index, Collection<? extends XMLElement> c)
		{
			return false;
		}

		@Override
		public void clear()
		{

		}

		@Override
		public boolean contains(Object o)
		{
			return false;
		}

		@Override
		public boolean containsAll(Collection<?> c)
		{
			return false;
		}

		@Override
		public XMLElement get(int index)
		{
			return null;
		}

		@Override
		public int indexOf(Object o)
		{
			return 0;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		/**
		 * Each next() wraps the next child in a new XMLElement, so two iterations return different
		 * wrappers for the same nodes.
		 */
		@Override
		public Iterator<XMLElement> iterator()
		{
			final WrappedList wrapper = this;
			return new Iterator<XMLElement>()
			{
				private int idx = 0;

				@Override
				public boolean hasNext()
				{
					return idx < wrapper.children.size();
				}

				public XMLElement next()
				{
					XMLElement e = new XMLElement(wrapper.children.get(idx));
					idx++;
					return e;
				}

				@Override
				public void remove()
				{

				}

			};
		}

		@Override
		public int lastIndexOf(Object o)
		{
			return 0;
		}

		@Override
		public ListIterator<XMLElement> listIterator()
		{
			return null;
		}

		@Override
		public ListIterator<XMLElement> listIterator(int index)
		{
			return null;
		}

		@Override
		public boolean remove(Object o)
		{
			return false;
		}

		@Override
		public XMLElement remove(int index)
		{
			return null;
		}

		@Override
		public boolean removeAll(Collection<?> c)
		{
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> c)
		{
			return false;
		}

		@Override
		public XMLElement set(int index, XMLElement element)
		{
			return null;
		}

		@Override
		public int size()
		{
			return 0;
		}

		@Override
		public List<XMLElement> subList(int fromIndex, int toIndex)
		{
			return null;
		}

		@Override
		public Object[] toArray()
		{
			return null;
		}

		@Override
		public <T> T[] toArray(T[] a)
		{
			return null;
		}

	}

	/**
	 * A null value removes the attribute rather than storing a string, and a null name throws
	 * IllegalArgumentException.
	 */
	public void setAttribute(String name, String value)
	{
		if (name == null)
		{
			throw new IllegalArgumentException();
		}
		if (value == null)
		{
			element.removeAttribute(name);
		}
		else
		{
			element.setAttribute(name, value);
		}

	}

	public void setAttribute(String name, boolean value)
	{
		element.setAttribute(name, Boolean.toString(value));
	}

	public void setAttribute(String name, int value)
	{
		element.setAttribute(name, Integer.toString(value));
	}

	public void setAttribute(String name, long value)
	{
		element.setAttribute(name, Long.toString(value));
	}

	public void setAttribute(String name, double value)
	{
		element.setAttribute(name, Double.toString(value));
	}

	/**
	 * Returns the DOM text content, the concatenated text of all descendants, exactly like
	 * getTextContent.
	 */
	public String getValue()
	{
		return element.getTextContent();
	}

	public void setValue(String s)
	{
		element.setTextContent(s);
	}

	public String getTextContent()
	{
		return element.getTextContent();
	}

	/**
	 * Returns the content of the first CDATA section child, or null if there is none.
	 */
	public String getCharacterData()
	{

		// Only direct children are scanned, and the first CDATA section wins; with none, the
		// result is null even if the element holds plain text.
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); ++i)
		{
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				CharacterData cdata = (CharacterData) nl.item(i);
				return cdata.getTextContent();
			}
		}
		return null;
	}

	public String getName()
	{
		return element.getNodeName();
	}

	public String toString()
	{
		return "<" + getName() + ">";
	}

	/**
	 * Uses the attribute node so that a missing attribute gives null instead of the empty string
	 * that DOM getAttribute returns.
	 */
	public String getAttribute(String name)
	{
		Attr attr = element.getAttributeNode(name);
		return attr != null ? attr.getNodeValue() : null;
	}

	public int getAttributeAsInt(String name) throws FormatException
	{
		try
		{
			// A missing attribute passes null to parseInt, which throws NumberFormatException, so
			// absent and malformed values both end as FormatException.
			return Integer.parseInt(getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			throw new FormatException(e);
		}
	}

	/**
	 * Example: "12" gives 12, while "abc", "1.5" or a missing attribute give defaultValue.
	 */
	public int getAttributeAsInt(String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getAttributeAsLong(String name) throws FormatException
	{
		try
		{
			return Long.parseLong(getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			throw new FormatException(e);
		}
	}

	/**
	 * True only for "true" in any letter case; a missing attribute or any other text gives false.
	 */
	public boolean getAttributeAsBoolean(String name)
	{
		return Boolean.parseBoolean(getAttribute(name));
	}

	/**
	 * Compares the node name, which includes any namespace prefix, and returns the first direct
	 * child that matches, or null.
	 */
	public XMLElement getChildElement(String name)
	{
		NodeList nl = this.element.getChildNodes();
		for (int i = 0; i < nl.getLength(); ++i)
		{
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals(nl.item(i).getNodeName()))
			{
				return new XMLElement((Element) nl.item(i));
			}
		}
		return null;
	}

	/**
	 * Returns all direct children with that node name in document order, as a fresh list that
	 * later DOM changes do not affect.
	 */
	public List<XMLElement> getChildElements(String name)
	{
		NodeList nl = this.element.getChildNodes();
		List<XMLElement> res = new ArrayList<XMLElement>(nl.getLength());
		for (int i = 0; i < nl.getLength(); ++i)
		{
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals(nl.item(i).getNodeName()))
			{
				res.add(new XMLElement((Element) nl.item(i)));
			}
		}
		return res;
	}

	/**
	 * @return null, if there is no such element or if any subelement, which is still part of the
	 *         path, do not exist.
	 */
	public XMLElement getChildElementByPath(String path)
	{
		// Each segment goes one level down and takes the first matching child. Example: "a/b"
		// finds the first child a, then that element's first child b.
		String[] elems = UtilText.split(path, '/');
		XMLElement root = this;
		for (String s : elems)
		{
			root = root.getChildElement(s);
			if (root == null)
			{
				return null;
			}
		}
		return root;
	}

	public boolean hasChildElement(String name)
	{
		return getChildElement(name) != null;
	}

	public Element getDelegate()
	{
		return this.element;
	}

	/**
	 * The receiver itself is not visited, only its descendants.
	 */
	public void eachElement(XMLDocument.ElementVisitor v)
	{
		eachElement(this, v);
	}

	/**
	 * Visits depth-first in pre-order: a child is visited before its own children. Once the
	 * visitor returns false, the walk stops and false goes all the way up. Example: root r with
	 * children a (which has child c) and b visits a, c, b.
	 */
	boolean eachElement(XMLElement e, XMLDocument.ElementVisitor v)
	{
		for (XMLElement el : e.getChildElements())
		{
			if (!v.onVisit(el))
			{
				return false;
			}
			if (!eachElement(el, v))
			{
				return false;
			}
		}
		return true;
	}

}
