/*
 * Holds a fixed array of virtual file systems and sends a vfs URI to the one whose UID equals the
 * URI's authority. Pools come only from the static factories, which wrap given systems, append
 * systems to an existing pool with a duplicate-UID check, or merge whole pools. No method here
 * changes the array after construction, and every lookup is a linear scan in array order.
 */
package de.brilaro.vfs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class VFSPool {
	private VirtualFileSystem[] mFileSystems;
	
	private VFSPool(VirtualFileSystem[] vfss) {
		// The array is kept itself, not copied.
		mFileSystems = vfss;
	}
	
	
	/**
	 * UID uniqueness is not checked here; only the appending overload below checks it.
	 */
	public static VFSPool createPool(VirtualFileSystem ... fileSystems){
		return new VFSPool(fileSystems);
	}
	
	public static VFSPool createPool(VFSPool other, VirtualFileSystem ... fileSystems){
		if (other == null) {
			other = createPool();
		}
		if (fileSystems == null) {
			fileSystems = new VirtualFileSystem[] {};
		}
		
		// A null pool counts as empty and null systems count as none. Example: if other holds a
		// and b and fileSystems is c, merged has length 3, and slot 2 takes fileSystems[2 - 2],
		// which is c.
		VirtualFileSystem[] merged = new VirtualFileSystem[other.mFileSystems.length + fileSystems.length];
		//copy over
		for (int i = 0; i < other.mFileSystems.length;i++) {
			merged[i] = other.mFileSystems[i];
		}
		for (int i = other.mFileSystems.length; i < other.mFileSystems.length + fileSystems.length;i++) {
			
			merged[i] = fileSystems[i-other.mFileSystems.length];
		}
		
		//sanity check, multiple different VFS with same id
		//do NOT allow same vfs object twice
		Set<String> idCheckSet = new HashSet<>();
		// Two entries with equal getUID() values fail the whole call with IllegalArgumentException
		// and no pool is built. This holds whether they are one object twice or two distinct
		// objects.
		for(VirtualFileSystem vfs:merged){
			if(idCheckSet.contains(vfs.getUID())){
				throw new IllegalArgumentException("the same vfs is already defined: "+vfs.getUID());
			}
			idCheckSet.add(vfs.getUID());
		}
		
		
		return new VFSPool(merged);
	}
	
	
	/**
	 * Unlike createPool, a repeated UID is not an error. HashMap.put keeps the system from the
	 * last pool that holds that UID, and the result follows HashMap iteration order, not pool
	 * order.
	 */
	public static VFSPool mergePools(VFSPool ... other){
		HashMap<String, VirtualFileSystem> byUid = new HashMap<>();
		for(VFSPool p:other){
			for(VirtualFileSystem vfs:p.mFileSystems){
				byUid.put(vfs.getUID(), vfs);
			}
		}
		
		VirtualFileSystem[] vfss = new VirtualFileSystem[byUid.size()];
		int i=0;
		for(VirtualFileSystem vfs:byUid.values()){
			vfss[i] = vfs;
			i++;
		}
		
		return new VFSPool(vfss);
	}
	
	
	 
	
	public boolean canResolve(String uri){
		return uri ==null?false:canResolve(new VFSURI(uri));
	}
	
	public boolean canResolve(VFSURI uri){
		if (uri != null) {
			for (VirtualFileSystem vfs : mFileSystems) {
				if (vfs.getUID().equals(uri.getUID())) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	public VirtualDataObject resolve(String uri) throws UnkownVFSException, FileSystemException, EntityNotFoundException{
		return uri ==null?null:resolve(new VFSURI(uri));		
	}
	
	public VirtualDataObject resolve(VFSURI uri) throws UnkownVFSException, FileSystemException, EntityNotFoundException{
		// A null URI gives null. A URI whose UID matches no system throws UnkownVFSException;
		// otherwise the matching system builds the node through wrap.
		if (uri != null) {
			for (VirtualFileSystem vfs : mFileSystems) {
				if (vfs.getUID().equals(uri.getUID())) {
					return vfs.wrap(uri);
				}
			}
			throw new UnkownVFSException("cannot find a VFS for id '" + uri.getUID() + "'");
		}
		return null;
	}
	
	
	public boolean hasVirtualFileSystem(String uid) {
		if(uid != null) {
			
			for(VirtualFileSystem vfs:mFileSystems) {
				if(vfs.getUID().equals(uid))return true;
			}
		
			return false;
		}else {
			return false;
		}
		
	}
	
	public VirtualFileSystem getVirtualFileSystem(String uid) throws UnkownVFSException {
		// A null uid also ends in the exception, because equals(null) never matches.
		for(VirtualFileSystem vfs:mFileSystems) {
			if(vfs.getUID().equals(uid))return vfs;
		}
		
		throw new UnkownVFSException("cannot find a VFS of type "+uid);
	}
	
	
	
	
	public static class UnkownVFSException extends RuntimeException{

		public UnkownVFSException() {
			super();

		}

		public UnkownVFSException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);

		}

		public UnkownVFSException(String detailMessage) {
			super(detailMessage);

		}

		public UnkownVFSException(Throwable throwable) {
			super(throwable);

		}
		
	}
}
