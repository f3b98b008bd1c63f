package de.brilaro.core.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class XMLDocument
{
	private Document document;

	public XMLDocument(Document doc)
	{
		this.document = doc;
	}

	/**
	 * Callback for XMLElement.eachElement. Returning false stops the whole traversal.
	 */
	public interface ElementVisitor
	{
		public boolean onVisit(XMLElement e);
	}

	public XMLElement getDocumentElement()
	{
		// Each call makes a new wrapper around the same root element.
		return new XMLElement(this.document.getDocumentElement());
	}

	public XMLElement getChildElementByPath(String path)
	{
		return getDocumentElement().getChildElementByPath(path); 
	}

	Document getDocument()
	{
		return this.document;
	}

	public XMLElement createDocumentElement(String name)
	{
		Element elem = document.createElement(name);
		// DOM allows only one document element, so this fails if the document already has one.
		document.appendChild(elem);
		return new XMLElement(elem);
	}

	/**
	 * Returns all XML processing instructions (PI) from this document.
	 * Coming from this XML document <br/>
	 * &lt;?xml version="1.0" encoding="UTF-8"?&gt; <br/>
	 * &lt;?java version="1.6" vendor="sun"?&gt;<br/>
	 * &lt;r/&gt;<br/>
	 * ret must be an instance of {?java version="1.6" vendor="sun"?}
	 */
	public List<XMLProcessingInstruction> getProcessingInstructions(){
      NodeList nl = document.getChildNodes();
      
      // Only top-level children of the document are searched. The xml declaration is not a node,
      // so it is never returned.
      final ArrayList<XMLProcessingInstruction> res = new ArrayList<XMLProcessingInstruction>(nl.getLength());
		for(int i = 0; i < nl.getLength(); ++i){
			if(nl.item(i).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE){
			 res.add(new XMLProcessingInstruction((ProcessingInstruction) nl.item(i)));
			}
		}
		return res;
	}
}
