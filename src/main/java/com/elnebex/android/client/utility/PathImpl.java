/*
 * Models a slash-separated path whose first three segments are user, device and mount point,
 * together with server-side fields such as id, hashes, deletion state and counts. The user,
 * device, mount point and parent string are parsed lazily by initPaths the first time a getter
 * needs them, guarded by pathsInitialized, and setPath clears them so they are parsed again.
 * Setters return this for chaining, and equals and hashCode go by id when it is set.
 */
package com.elnebex.android.client.utility;

import java.util.Set;

public class PathImpl implements Path {
	private static final long serialVersionUID = 119735365719005673L;
	
	public static final String SORT_DELETED = ".sortDeleted";
	public static final String COUNT_CHILDREN = ".countChildren";
	
	private Long id;
	private Long deleted;
	private Boolean deletedBit;
	private Long pathCount;
	private Long fileCount;
	private String hash;
	private String parentHash;
	private String path;
	private String name;
	private String username;
	private String device;
	private String mp;
	private boolean pathsInitialized;
	/**
	 * Parent derived from the path string, distinct from parent, which callers set through
	 * setParent.
	 */
	private PathImpl parentPath;
	private String parent_s;
	private PathImpl root;
	private PathImpl parent;
	private Boolean parentDeleted;
	
	private Set<PathImpl> children;
	
	public PathImpl() {
		pathsInitialized = false;
	}
	
	public PathImpl(String path) {
		this.path = path;
		this.name = getName(path);
		pathsInitialized = false;
	}
	
	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		// Trims trailing slashes only before parsing, because initPaths has already trimmed them
		// in place.
		if (pathsInitialized == false) {
			while (path.endsWith("/")) {
				path = path.substring(0, path.length() -1);
			}
		}
		return path;
	}

	public PathImpl setPath(String path) {
		this.path = path;
		this.name = getName(path);
		// The parts, parent and root of the old path are parsed again from the new one.
		username = device = mp = parent_s = null;
		parentPath = root = null;
		pathsInitialized = false;
		return this;
	}
	
	public String getHash() {
		return hash;
	}

	public PathImpl setHash(String hash) {
		this.hash = hash;
		return this;
	}

	public String getUsername() {
		if (username == null && !pathsInitialized) {
			initPaths();
		}
		return username;
	}

	public String getDevice() {
		if (!pathsInitialized) {
			initPaths();
		}
		return device;
	}

	public String getMountPoint() {
		if (!pathsInitialized) {
			initPaths();
		}
		return mp;
	}

	public PathImpl getParent() {
		if (!pathsInitialized) {
			initPaths();
		}
		if (parent_s != null && parentPath == null) {
			// Built on first call from parent_s and cached; a root path has no parent_s and gets
			// null.
			parentPath = new PathImpl(parent_s);
		}
		return parentPath;
	}
	
	public PathImpl getRealParent() {
		return parent;
	}
	
	public PathImpl setParent(PathImpl parent) {
		this.parent = parent;
		return this;
	}

	public String getParentHash() {
		return parentHash;
	}

	public PathImpl setParentHash(String parentHash) {
		this.parentHash = parentHash;
		return this;
	}

	public Boolean getParentDeleted() {
		return parentDeleted;
	}

	public PathImpl setParentDeleted(Boolean parentDeleted) {
		this.parentDeleted = parentDeleted;
		return this;
	}

	public PathImpl getRoot() {
		if (!pathsInitialized) {
			initPaths();
		}
		if (root == null) {
			root = new PathImpl("/"+username+"/"+device+"/"+mp);
		}
		return root;
	}

	public boolean isRoot() {
		if (!pathsInitialized) {
			initPaths();
		}
		// A path is a root when nothing follows user, device and mount point, e.g. "/user/dev/mp"
		// but not "/user/dev/mp/dir".
		return (parent_s == null);
     }

	public Long getDeleted() {
		return deleted;
	}

	public PathImpl setDeleted(Long deleted) {
		this.deleted = deleted;
		// Keeps deletedBit in step with deleted: any non-null value means deleted, and
		// setDeletedBit can override it later.
		this.deletedBit = deleted!=null ? Boolean.TRUE : Boolean.FALSE;
		return this;
	}

	public Boolean getDeletedBit() {
		return this.deletedBit;
	}

	public PathImpl setDeletedBit(Boolean deleted) {
		this.deletedBit = deleted;
		return this;
	}

	@Override
	public Long getPathCount() {
		return pathCount;
	}

	public PathImpl setPathCount(Long pathCount) {
		this.pathCount = pathCount;
		return this;
	}

	@Override
	public Long getFileCount() {
		return fileCount;
	}

	public PathImpl setFileCount(Long fileCount) {
		this.fileCount = fileCount;
		return this;
	}
	
	private void initPaths() {
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() -1);
		}
		
		// Each part is read only when the part before it exists, starting after the leading slash;
		// each start offset is the earlier part lengths plus one slash apiece.
		if (username == null && path.length() > 1) {
			int idx = path.indexOf("/", 1);
			if (idx != -1) {
				username = path.substring(1, idx);
			} else {
				username = path.substring(1);
			}
		}
		if (username != null && path.length() > username.length()+1+1) {
			int idx = path.indexOf("/", username.length()+1+1);
			if (idx != -1) {
				device = path.substring(username.length()+1+1, idx);
			} else {
				device = path.substring(username.length()+1+1);
			}
		}
		if (device != null && path.length() > username.length()+1+1 + device.length()+1) {
			int idx = path.indexOf("/", username.length()+1+1 + device.length()+1);
			if (idx != -1) {
				mp = path.substring(username.length()+1+1 + device.length()+1, idx);
			} else {
				mp = path.substring(username.length()+1+1 + device.length()+1);
			}
		}
		// For "/user/dev/mp/dir/file", idx is 12 (the slash after mp) and lidx is 16, so parent_s
		// is "/user/dev/mp/dir"; for "/user/dev/mp/dir" both are 12, giving "/user/dev/mp"; for
		// "/user/dev/mp" the length 12 does not exceed 13, so parent_s stays null.
		if (mp != null && path.length() > username.length()+1+1 + device.length()+1 + mp.length()+1) {
			int idx = path.indexOf("/", username.length()+1+1 + device.length()+1);
			int lidx = path.lastIndexOf("/");
			if (lidx > idx) {
				parent_s = path.substring(0, lidx);
			} else if (lidx == idx) {
				parent_s = path.substring(0, lidx);
			} else {
				parent_s = null;
			}
		} else {
			parent_s = null;
		}
		pathsInitialized = true;
	}
	
	/**
	 * Returns the last segment after dropping trailing slashes, e.g. "/a/b/" gives "b"; a path
	 * with no slash past index 0, such as "/a" or "a", gives null.
	 */
	private String getName(String path) {
		while (path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		int idx = path.lastIndexOf("/");
		if (idx > 0) {
			return path.substring(idx+1);
		}
		return null;
	}
	
	@Override
    public boolean equals(Object obj) {
		// The other object is equal when it has a non-null id equal to this one; otherwise only
		// the same instance is equal, which matches hashCode.
		if (obj != null) {
			if (obj instanceof PathImpl) {
				PathImpl other = (PathImpl)obj;
				if (other.id != null) {
					if (other.id.equals(this.id)) {
						return true;
					}
				}
			}
		}		
		return super.equals(obj);
    }
	
	@Override
    public int hashCode() {
		if (id != null) {
			return id.hashCode();
		}
	    return super.hashCode();
    }

	@Override
	public String toString() {
		return getPath();
	}
}
