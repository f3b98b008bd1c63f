/*
 * Wraps a DOM Comment node; reading and setting the text go through the node value, and
 * getDelegate exposes the node for appending.
 */
package de.brilaro.core.xml.dom;

import org.w3c.dom.Comment;

public class XMLComment
{

	private Comment delegate;

	public XMLComment(Comment createComment)
	{
		this.delegate = createComment;
	}
	
	public String getComment(){
		return delegate.getNodeValue();
	}
	
	public void setComment(String c){
		 delegate.setNodeValue(c);
	}

	public Comment getDelegate()
	{
		return delegate;
	}

}
