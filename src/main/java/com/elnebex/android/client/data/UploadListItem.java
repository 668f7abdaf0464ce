/*
 * Base type for list entries, holding the shared display, path and sort fields and writing them to
 * a Parcel. ItemType fixes, per kind of item, its icon, its SyncType category and the label of its
 * open action. Subclasses pick a type in their constructors and extend the parcel format by
 * writing their own fields after these. isInTrash reads the server path to decide trash
 * membership.
 */
package com.elnebex.android.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

public abstract class UploadListItem implements Parcelable {

    /**
     * actionMenuString is resolved through StringUtil once, when the enum class is first loaded,
     * so each label stays as it was at that moment; entries with no action use an empty string.
     */
    public enum ItemType {

        DEVICE(R.drawable.folder,SyncType.UNKNOWN,""),
        MOUNTPOINT(R.drawable.folder,SyncType.UNKNOWN,""),
        FILE(R.drawable.unknown,SyncType.UNKNOWN,""),
        FOLDER(R.drawable.folder,SyncType.UNKNOWN,""),
        SHARED_FOLDER(R.drawable.shared_folder,SyncType.UNKNOWN,""),
        MUSIC(R.drawable.music,SyncType.AUDIO, StringUtil.getString(R.string.listen_music_file_menu) ),
        PDF(R.drawable.pdf,SyncType.UNKNOWN, StringUtil.getString(R.string.read_pdf_file_menu) ),
        PICTURE(R.drawable.picture,SyncType.IMAGE, StringUtil.getString(R.string.view_picture_file_menu)),
        PRESENTATION(R.drawable.presentation,SyncType.UNKNOWN, StringUtil.getString(R.string.open_with_file_menu)),
        RICHTEXT(R.drawable.rich_text,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        SPREADSHEET(R.drawable.spreadsheet,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        TEXT(R.drawable.text,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        VIDEO(R.drawable.video,SyncType.VIDEO,StringUtil.getString(R.string.watch_video_file_menu)),
        WORD(R.drawable.word,SyncType.UNKNOWN,StringUtil.getString(R.string.read_pdf_file_menu)),
        XML(R.drawable.xml,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        ZIP(R.drawable.zip,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        UNKNOWN(R.drawable.unknown,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        META(R.drawable.unknown,SyncType.UNKNOWN,StringUtil.getString(R.string.open_with_file_menu)),
        SMS(R.drawable.text,SyncType.SMS,StringUtil.getString(R.string.open_with_file_menu)),
        MMS(R.drawable.text,SyncType.MMS,StringUtil.getString(R.string.open_with_file_menu)),
        BROWSE_BACK_TO_PARENT_BUTTON(R.drawable.unknown, SyncType.UNKNOWN, "");

        public SyncType syncType;
        public int drawableId;
        public String actionMenuString;
        ItemType(int drawableId, SyncType type, String actionMenuString) {
            this.syncType = type;
            this.drawableId = drawableId;
            this.actionMenuString = actionMenuString;
        }
    }


    public SyncType syncType;
    /**
     * Defaults to UNKNOWN; only the ItemType constructor sets it here, so the no-arg and url
     * constructors leave it for subclasses to set.
     */
    public ItemType type = ItemType.UNKNOWN;
    /**
     * Starts at 1; DeviceInfo replaces it with the device type's list value.
     */
    public int sortOrder = 1;
    public String id;
    public String title;
    public String realPath;
    public String description;
    public String url;
    public String serverPath;
    public String absPath;


    public UploadListItem() {
    }

    public UploadListItem(ItemType theType) {
        this.type = theType;
    }

    public UploadListItem(String url) {
        this.url = url;
    }

    /**
     * Field order here must match writeToParcel exactly; subclass parcel constructors call this
     * first and then read their own fields.
     */
    protected UploadListItem(Parcel in) {
        syncType = (SyncType) in.readValue(SyncType.class.getClassLoader());
        type = (ItemType) in.readValue(ItemType.class.getClassLoader());
        sortOrder = in.readInt();
        id = in.readString();
        title = in.readString();
        realPath = in.readString();
        description = in.readString();
        url = in.readString();
        serverPath = in.readString();
        absPath = in.readString();
    }

    public int getImageResourceId() {
        return type.drawableId;
    }

    /**
     * The leading slash makes split produce an empty first element, so for "/a/b/Trash/x" the
     * parts are "", "a", "b", "Trash", "x" and index 3, the third segment, matches
     * case-insensitively. Paths with fewer parts, or a null serverPath, give false.
     */
    public boolean isInTrash() {
        boolean result = false;
        if (serverPath != null) {
            String[] split = serverPath.split("/");
            if (split.length > 3 && split[3].equalsIgnoreCase("trash")) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "UploadListItem{" +
                "syncType=" + syncType +
                ", type=" + type +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", realPath='" + realPath + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores the two enums with a type tag and accepts null, matching the readValue
        // calls in the Parcel constructor.
        dest.writeValue(syncType);
        dest.writeValue(type);
        dest.writeInt(sortOrder);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(realPath);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(serverPath);
        dest.writeString(absPath);

    }
}
