/*
 * Builds the list of sync categories shown for a backup or restore action. Each category is a
 * SyncTaskInfo whose name, description and include flag depend on the action. The list is then
 * pruned of any type found in an application-wide filter set.
 */
package com.elnebex.android.client.backup;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BackupUtil {

  /**
   * The result keeps this order: camera uploads (restore only), contacts, images, audios, videos,
   * sms, mms. For an action other than RESTORE or BACKUP, neither branch runs and the entries keep
   * their constructor values.
   */
  public static List<SyncTaskInfo> getSyncOptions(SyncAction action) {
    List<SyncTaskInfo> items = new ArrayList<SyncTaskInfo>();

    SyncTaskInfo sms = new SyncTaskInfo(StringUtil.getString(R.string.sms_type), SyncType.SMS, action);
    SyncTaskInfo mms = new SyncTaskInfo(StringUtil.getString(R.string.mms_type), SyncType.MMS, action);

    SyncTaskInfo images = new SyncTaskInfo(StringUtil.getString(R.string.images_type), SyncType.IMAGE, action);
    SyncTaskInfo audios = new SyncTaskInfo(StringUtil.getString(R.string.audios_type), SyncType.AUDIO, action);
    SyncTaskInfo videos = new SyncTaskInfo(StringUtil.getString(R.string.videos_type), SyncType.VIDEO, action);
    SyncTaskInfo contacts = new SyncTaskInfo(StringUtil.getString(R.string.contacts_type), SyncType.CONTACTS, action);
    SyncTaskInfo cameraUploads = new SyncTaskInfo(StringUtil.getString(R.string.camera_uploads), SyncType.CAMERA_UPLOADS, action);

    // Restore clears every include flag, and camera uploads is added only for restore, ahead of
    // all the others.
    if (action == SyncAction.RESTORE) {
      images.typeName = StringUtil.getString(R.string.images_legacy); //Legacy backup-set name
      videos.typeName = StringUtil.getString(R.string.videos_legacy); //Legacy backup-set name

      sms.description = StringUtil.getString(R.string.sms_description);
      mms.description = StringUtil.getString(R.string.mms_description);
      images.description = StringUtil.getString(R.string.images_description);
      audios.description = StringUtil.getString(R.string.audios_description);
      videos.description = StringUtil.getString(R.string.videos_description);
      contacts.description = StringUtil.getString(R.string.contacts_description);
      cameraUploads.description = StringUtil.getString(R.string.camera_uploads);

      sms.include = false;
      mms.include = false;
      images.include = false;
      audios.include = false;
      videos.include = false;
      contacts.include = false;
      cameraUploads.include = false;

      items.add(cameraUploads);

    } else if (action == SyncAction.BACKUP) {

      // Backup gives every category the same reading_files description and preselects each type
      // that the preferences mark for auto store. Camera uploads gets neither and is not listed.
      sms.description = StringUtil.getString(R.string.reading_files);
      mms.description = StringUtil.getString(R.string.reading_files);
      images.description = StringUtil.getString(R.string.reading_files);
      audios.description = StringUtil.getString(R.string.reading_files);
      videos.description = StringUtil.getString(R.string.reading_files);
      contacts.description = StringUtil.getString(R.string.reading_files);
      sms.include = JottaBackupPreferenceManager.isAutoStore(sms.type);
      mms.include = JottaBackupPreferenceManager.isAutoStore(mms.type);
      images.include = JottaBackupPreferenceManager.isAutoStore(images.type);
      audios.include = JottaBackupPreferenceManager.isAutoStore(audios.type);
      videos.include = JottaBackupPreferenceManager.isAutoStore(videos.type);
      contacts.include = JottaBackupPreferenceManager.isAutoStore(contacts.type);
    }

    items.add(contacts);
    items.add(images);
    items.add(audios);
    items.add(videos);

    items.add(sms);
    items.add(mms);

    // The filter applies to every action. Removing through the iterator avoids a
    // ConcurrentModificationException. Example: a restore with SMS and MMS filtered leaves five of
    // its seven entries.
    Iterator<SyncTaskInfo> iter = items.iterator();
    while (iter.hasNext()) {
      SyncTaskInfo syncTaskInfo = iter.next();
      if (MyApplicationAbstract.filteredRestoreSyncTypes.contains(syncTaskInfo.type)) {
        iter.remove();
      }
    }

    return items;
  }
}
