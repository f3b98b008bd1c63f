package de.brilaro.vfs;

/**
 * Since a vfs can be arbitrary nested, the vfs implementations must interact
 * with other vfs implementations which are probably not under the vfs uri scheme.
 * So a vfs implementation cannot be sure what uid is used for alias.
 * <p/>
 * For example a database vfs does not know the id
 * of the local alias vfs, its vfs is just mounted at vfs://local/somedir, but
 * the database does not know about this.
 *
 * So a VFSURIRewriter is used to transform a vfs uri to a form the inner one will understand.<br />
 * If, in case of the mentioned database, we are at the beginning of the local mount point, we could transform vfs://local/somedir to vfs://&lt;database-uid&gt;/
 *
 */
public interface VFSURIRewriter {
	/**
	 *
	 * @param source
	 * @return the targeted vfs uri, probably rewritten by the implementation itself to a new form. May return null if this implementation does no longer support the vfs uri
	 */
	VFSURI rewriteURI(VFSURI source);


}
