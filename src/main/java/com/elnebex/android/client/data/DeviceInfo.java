/*
 * Models an entry in a device list, either a physical machine or a virtual section such as trash
 * or shared files, on top of the common item fields of UploadListItem. Each TypeOfDevice constant
 * carries an icon, a virtual flag and a list sort value. setTypeOfDevice maps a type name onto
 * these, and the item's icon, upload eligibility and analytics screen all derive from the chosen
 * type. Parcel support appends the type and sid after the parent's fields, so reading and writing
 * must keep the same order.
 */
package com.elnebex.android.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnebex.android.client.R;

public class DeviceInfo extends UploadListItem {

    /**
     * The third argument feeds sortOrder through setTypeOfDevice; virtual entries use -1 to 5 and
     * physical ones 10 to 19, so every virtual value lies below every physical one.
     */
    public enum TypeOfDevice {
        JOTTA(R.drawable.archive,true,-1),
        ARCHIVE(R.drawable.archive,true,4),
        TRASH(R.drawable.trash,true,5),
        RECENT_FILES(R.drawable.latest,true,0),
        SHARED_FILES(R.drawable.link,true,3),
        SYNC_FOLDER(R.drawable.sync_folder,true,1),
        SHARED_FOLDERS(R.drawable.shared_folder,true,2),
        ANDROID(R.drawable.android,false,10),
        IPHONE(R.drawable.android,false,11),
        IPAD(R.drawable.ipad,false,12),
        MACBOOK(R.drawable.macbook,false,13),
        IMAC(R.drawable.imac,false,14),
        MACPRO(R.drawable.macpro,false,15),
        MACMINI(R.drawable.macmini,false,16),
        WORKSTATION(R.drawable.workstation,false,17),
        LAPTOP(R.drawable.laptop,false,18),
        UNKNOWN(R.drawable.laptop,false,19);

        public boolean isVirtual;
        public int drawableId;
        public int listSortOrder;

        TypeOfDevice(int drawable,boolean isVirtual, int listSortOrder) {
            this.isVirtual = isVirtual;
            this.drawableId = drawable;
            this.listSortOrder = listSortOrder;

        }
    }

    /**
     * Stays WORKSTATION unless a constructor or setTypeOfDevice replaces it, so an item built with
     * the no-arg constructor shows the workstation icon and counts as uploadable.
     */
    public TypeOfDevice typeOfDevice = TypeOfDevice.WORKSTATION;

    public String sid;


    public DeviceInfo() {
        super(ItemType.DEVICE);
    }

    /**
     * Reads the parent's fields first, then the type and sid, matching the order writeToParcel
     * uses; changing one order without the other misreads the parcel.
     */
    protected DeviceInfo(Parcel in) {
        super(in);
        typeOfDevice = (TypeOfDevice) in.readValue(TypeOfDevice.class.getClassLoader());
        sid = in.readString();
    }


    /**
     * The sort argument is stored as given, not taken from deviceType.listSortOrder.
     */
    public DeviceInfo(String pathOnServer, TypeOfDevice deviceType, String deviceName,int sort) {
        super(ItemType.DEVICE);
        this.realPath = pathOnServer;
        this.typeOfDevice = deviceType;
        this.title = deviceName;
        this.sortOrder = sort;
    }


    @Override
    public int getImageResourceId() {
        return typeOfDevice.drawableId;
    }

    public void setTypeOfDevice(String type) {
        // valueOf needs the exact constant name, so "MACBOOK" gives MACBOOK with sortOrder 13,
        // while "macbook", an unknown name or null throws and falls back to UNKNOWN with sortOrder
        // 19.
        try {
            this.typeOfDevice = TypeOfDevice.valueOf(type);
            this.sortOrder = TypeOfDevice.valueOf(type).listSortOrder;
        } catch (Exception e) {
            this.typeOfDevice = TypeOfDevice.UNKNOWN;
            this.sortOrder = TypeOfDevice.UNKNOWN.listSortOrder;
        }
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "typeOfDevice=" + typeOfDevice +
                ", sid='" + sid + '\'' +
                '}';
    }

    /**
     * True for archive, sync folder and the Android, Mac, laptop and workstation types; iPhone,
     * iPad, unknown and the remaining virtual sections return false.
     */
    public boolean isUploadableDevice() {
        return typeOfDevice.equals(TypeOfDevice.ARCHIVE) ||
                typeOfDevice.equals(TypeOfDevice.SYNC_FOLDER) ||
                typeOfDevice.equals(TypeOfDevice.ANDROID) ||
                typeOfDevice.equals(TypeOfDevice.IMAC) ||
                typeOfDevice.equals(TypeOfDevice.MACBOOK) ||
                typeOfDevice.equals(TypeOfDevice.MACMINI) ||
                typeOfDevice.equals(TypeOfDevice.MACPRO) ||
                typeOfDevice.equals(TypeOfDevice.LAPTOP) ||
                typeOfDevice.equals(TypeOfDevice.WORKSTATION);
    }

    public int getAnalyticsScreenName() {
        int result;
        switch (typeOfDevice) {
            case SYNC_FOLDER:
                result = R.string.analytics_screen_sync_folder;
                break;
            case ARCHIVE:
                result = R.string.analytics_screen_archive;
                break;
            case SHARED_FOLDERS:
                result = R.string.analytics_screen_shared;
                break;
            case RECENT_FILES:
                result = R.string.analytics_screen_recent;
                break;
            case TRASH:
                result = R.string.analytics_screen_trash;
                break;
            case SHARED_FILES:
                result = R.string.analytics_screen_links;
                break;
            // Every physical device type, and JOTTA, falls through to the backup screen name.
            default:
                result = R.string.analytics_screen_backup;
                break;
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(typeOfDevice);
        dest.writeString(sid);
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
