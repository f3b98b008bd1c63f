package de.brilaro.vfs;

import java.util.List;

/*
 * A tree interface to navigate through any sort of nodes (URIs, etc). 
 */
public interface NavigationTree<E>{

	E getRoot() throws Exception, FileSystemException;
	
	/**
	 * Declares the unchecked FileSystemException alongside Exception so callers can see it.
	 */
	List<E> getChildren(E parent) throws Exception, FileSystemException;
	
	/**
	 * Implementations may return null where there is no parent.
	 */
	E getParent(E entity) throws Exception, FileSystemException;
	
	boolean isContainer(E entity) throws Exception, FileSystemException;
	
	boolean hasChild(E entity, String childId) throws Exception, FileSystemException;
	
	/**
	 * Get a child from this entity. Returns null if there is no such child.
	 * @param entity
	 * @param childId
	 * @return the child or null
	 * @throws FileSystemException thrown in any other case
	 */
	E getChild(E entity, String childId) throws Exception, FileSystemException;
}
