/*
 * Folder item typed SHARED_FOLDER that also carries a uuid, a ContextType and a separate real
 * path. Each constructor overrides the FOLDER type that its parent constructor sets.
 */
package com.elnebex.android.client.data;

public class SharedFolderInfo extends FolderInfo {

    public String uuid;
    public ContextType context_type;
    public String sharedFolderRealPath;

    public SharedFolderInfo() {
        super();
        this.type = ItemType.SHARED_FOLDER;

    }

    public SharedFolderInfo(String url) {
        super(url);
        this.type = ItemType.SHARED_FOLDER;
    }

    /**
     * Builds the item from a display name rather than a url, leaving url null.
     */
    public SharedFolderInfo(String name, String uuid, ContextType contextType) {
        super();
        this.title = name;
        this.type = ItemType.SHARED_FOLDER;
        this.uuid = uuid;
        this.context_type = contextType;
    }

    public enum ContextType {
        FS_MEMBER_ROOT,
        FS_OWNER_ROOT
    }

    @Override
    public String toString() {
        return "SharedFolderInfo{" +
                "url='" + url + '\'' +
                "realPath='" + realPath  + '\'' +
                "title='" + title + '\'' +
                "uuid='" + uuid + '\'' +
                ", context_type=" + context_type +
                '}';
    }
}
