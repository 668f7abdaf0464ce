/*
 * Marks an item as a folder; the url constructors set the type after super(url), since that parent
 * constructor leaves it UNKNOWN.
 */
package com.elnebex.android.client.data;

import java.util.Date;

public class FolderInfo extends UploadListItem {
    public Date deletedTime;
    public String urlParameters;

    public FolderInfo() {super(ItemType.FOLDER);}
    public FolderInfo(String url) {
        super(url);
        this.type = ItemType.FOLDER;
    }

    public FolderInfo(String url, String extraParameters) {
        super(url);
        this.type = ItemType.FOLDER;
        this.urlParameters = extraParameters;
    }

}
