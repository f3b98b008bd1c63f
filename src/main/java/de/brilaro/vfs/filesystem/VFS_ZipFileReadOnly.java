/*
 * Opens a ZIP archive once and serves its contents as a read-only virtual file system. On
 * construction, every archive entry is parsed into a tree of entry objects. Directories that have
 * no entry of their own are synthesized along each entry's parent chain. All nodes are stored in
 * one map keyed by URI path, so wrap is a single lookup. File entries read their bytes through the
 * shared ZipFile, which destroy closes.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class VFS_ZipFileReadOnly implements VirtualFileSystem
{

	private boolean destroyed;
	private ZipFile zip;
	private String uid;
	/**
	 * Maps each path, for both real and synthesized entries, to its node; filled once by parseZip
	 * and never changed afterwards.
	 */
	private Map<String, VDO_Entry> parentsChildren;

	public VFS_ZipFileReadOnly(String uid, File f) throws ZipException, IOException
	{
		this.zip = new ZipFile(f);
		this.uid = uid;
		this.parentsChildren = parseZip(zip);
	}

	@Override
	public VDO_Entry wrap(VFSURI uri) throws FileSystemException
	{
		if (uri == null)
		{
			return null;
		}
		if (!uri.getUID().equals(uid))
		{
			throw new FileSystemException("uri not supported: " + uri);
		}
		// Only exact path keys match, so a URI must use the same form as the keys built during
		// parsing.
		VDO_Entry e = parentsChildren.get(uri.getPath());

		if (e == null)
		{
			throw new FileSystemException("no entry for this uri " + uri);
		}
		return e;
	}

	@Override
	public void destroy() throws Exception
	{
		destroyed = true;
		zip.close();
	}

	@Override
	public boolean isDestroyed()
	{
		return destroyed;
	}

	@Override
	public VirtualDataObject getRoot() throws FileSystemException
	{
		// The root is stored under "/" by parseZip.
		return wrap(VFSURI.create(getUID(), "/"));
	}

	@Override
	public String getUID()
	{
		return uid;
	}

	/**
	 * Strips at most one leading and one trailing slash, so "/a/b/" becomes "a/b", while the
	 * single-character "/" is returned unchanged so the root keeps its name.
	 */
	private static String removeSlashes(String s) {
		if (s != null && s.length() != 1) {
			boolean startsWidth = s.charAt(0) == '/';
			boolean endsWith = s.charAt(s.length() - 1) == '/';
			s = s.substring(startsWidth ? 1 : 0 ,endsWith ? s.length() - 1 : s.length());
		}
		return s;
	}

	private Map<String, VDO_Entry> parseZip(ZipFile file)
	{
		Map<String, VDO_Entry> children = new HashMap<String, VDO_Entry>();

		Enumeration<? extends ZipEntry> e = file.entries();
		while (e.hasMoreElements())
		{
			ZipEntry entry = e.nextElement();
			String path = entry.getName();
			// For "a/b/c.txt" the parent is "a/b", made absolute as "/a/b"; a top-level name such
			// as "x.txt" has no parent and hangs under "/".
			String parentPath = new File(path).getParent();
			if (parentPath == null)
			{
				parentPath = "/";
			} else if (parentPath.charAt(0) != '/')
			{
				parentPath = '/' + parentPath;
			}

			// The new node is linked upward one level per loop pass until it reaches an ancestor
			// that already lists it, or the root.
			VDO_Entry child = new VDO_Entry(path, entry.isDirectory());
			child.entry = entry;

			String recursiveParent = parentPath;
			// Tracing "a/b/c.txt" into an empty map: the loop creates "/a/b" and adds c.txt, then
			// creates "/a" and adds b, then creates "/" and adds a, then stops at the root; a
			// later "a/b/d.txt" adds d.txt to "/a/b" and stops at "/a", which already holds b.
			while (true)
			{
				// Stops as soon as the chain above is already linked, so shared ancestors are
				// walked once and never get duplicate children.
				if (children.containsKey(recursiveParent) && children.get(recursiveParent).hasChild(child.getId()))
				{
					break;
				}
				if (!children.containsKey(recursiveParent))
				{
					// Synthesized directories have no ZipEntry, so their times read as 0 and
					// readStream cannot be used on them.
					children.put(recursiveParent, new VDO_Entry(recursiveParent, true));
				}

				VDO_Entry vdoParent = children.get(recursiveParent);
				if (vdoParent.hasChild(child.id))
				{
					//already added, most likely directory entry, but we have nevertheless constructed a superior entry already
					vdoParent.getChild(child.id).parent = vdoParent;
					break;
				}

				vdoParent.children.add(child);
				child.parent = vdoParent;
				children.put(child.getURI().getPath(), child);
				if (recursiveParent.equals("/"))
				{
					break;
				}

				// Climbs one level: "/a/b" becomes "/a", and "/a" becomes "/".
				recursiveParent = new File(recursiveParent).getParent();
				if (recursiveParent == null)
				{
					recursiveParent = "/";
				}
				// From here on, the directory just handled is the node that gets linked into its
				// own parent.
				child = vdoParent;
			}
		}

		if (!children.containsKey("/"))
		{
			throw new NotYetImplementedException("implement the root to first-child-hierarchy builder");
		}

		return children;
	}


	/**
	 * Nodes are built only during parsing; children and parent are set by parseZip, so a node
	 * created elsewhere has no links.
	 */
	class VDO_Entry implements VirtualDataObject, OperationStreamRead, OperationMeta
	{

		ZipEntry entry;
		VDO_Entry parent;
		List<VDO_Entry> children = new ArrayList<VDO_Entry>();
		boolean directory;
		final VFSURI uri;
		String id;

		public VDO_Entry(String path, boolean dir)
		{

			path = removeSlashes(path);

			this.directory = dir;
			this.uri = VFSURI.create(getUID(), path);
			// The id is the last path segment, such as "c.txt" for "a/b/c.txt"; the root path "/"
			// yields an empty name, which is replaced by "/".
			id = new File(path).getName();
			if (id == null || id.length() == 0)
			{
				id = "/";
			}
		}

		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException
		{
			return Collections.unmodifiableList(children);
		}

		@Override
		public String getId()
		{
			return id;
		}

		@Override
		public VFSURI getURI() throws FileSystemException
		{
			return uri;
		}

		@Override
		public boolean isContainer() throws FileSystemException
		{
			return directory;
		}

		@Override
		public VirtualDataObject getParent() throws FileSystemException
		{
			// The root is recognised by its id and has no parent.
			if (id.equals("/"))
			{
				return null;
			}
			if (parent == null)
			{
				// This fallback re-resolves the parent through the entry's own name; nodes built
				// by parseZip already have parent set.
				parent = wrap(VFSURI.create(getUID(), new File(entry.getName()).getParent()));
			}
			return parent;
		}

		@Override
		public <E> E getAbstraction(Class<E> abstractionClass)
				throws UnkownAbstractionException, FileSystemException
		{
			if (!hasAbstraction(abstractionClass))
			{
				throw new UnkownAbstractionException(this, abstractionClass);
			}
			return (E) this;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> operationClass)
		{
			// Streams are offered only for non-directories; metadata is offered for every node.
			return (operationClass == OperationStreamRead.class && !directory) || operationClass == OperationMeta.class;
		}

		@Override
		public VirtualFileSystem getContext()
		{
			return VFS_ZipFileReadOnly.this;
		}

		@Override
		public VDO_Entry getChild(String id) throws FileSystemException
		{
			if (!isContainer())
			{
				throw new FileSystemException("only a container may have children");
			}
			// A linear scan by id; child lists are usually small, and parsing calls this for each
			// level it climbs.
			for (VDO_Entry e : children)
			{
				if (e.getId().equals(id))
				{
					return e;
				}
			}
			return null;
		}

		@Override
		public boolean hasChild(String id) throws FileSystemException
		{
			if (!isContainer())
			{
				throw new FileSystemException("only a container may have children " + getURI());
			}
			for (VDO_Entry e : children)
			{
				if (e.getId().equals(id))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public void destroy() throws Exception
		{
		}

		@Override
		public boolean isDestroyed()
		{
			return false;
		}

		@Override
		public InputStream readStream() throws IOException
		{
			// Reads from the archive handle shared by all nodes, so streams must be opened before
			// the file system is destroyed.
			return zip.getInputStream(entry);
		}

		@Override
		public long getLastModified()
		{
			// Real entries report the archive's stored time for both timestamps; synthesized
			// directories report 0.
			return entry != null ? entry.getTime() : 0;
		}

		@Override
		public long getCreatedAt()
		{
			return entry != null ? entry.getTime() : 0;
		}

		@Override
		public long getBlobSize() throws FileSystemException
		{
			// Directories report 0 without touching entry; for files, ZipEntry.getSize returns -1
			// when the archive does not record the size.
			return directory ? 0 : entry.getSize();
		}
	}

}
