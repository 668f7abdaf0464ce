/*
 * Static helpers shared across the client: progress and alert dialogs, file-type classification by
 * name ending, byte-count formatting, the local storage root and paths beneath it, MD5 file
 * hashing, recursive directory deletion and unique device names. getLocalStoragePath is the base
 * that convertServer2LocalFolder and getLocalPath append to, so both throw
 * StorageMediaErrorException when the chosen storage is unusable. filterFile reads its ending
 * lists from app resources through the application context, so that context must exist before it
 * is called. The methods keep no state between calls.
 */
package com.elnebex.android.client.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.data.UploadListItem.ItemType;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.onboarding.OnboardingActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;

import static com.elnebex.android.client.utility.StringUtil.getString;

public class Utility {
    /**
     * Binary units, each 1024 times the next smaller one; convertToStringRepresentation tries them
     * from largest down.
     */
    private static final long   T    = 1_099_511_627_776L;
    private static final long   G    = 1_073_741_824L;
    private static final long   M    = 1_048_576L;
    private static final long   K    = 1_024L;


    /**
     * Returns a progress dialog that is not yet shown and cannot be closed with the back button,
     * so the caller must dismiss it itself.
     */
    public static ProgressDialog getCanelSyncProgressBar(Context context){
        final ProgressDialog canelProgressBar = new ProgressDialog(context);
        canelProgressBar.setTitle(getString(R.string.cancel_button));
        canelProgressBar.setMessage(getString(R.string.cancelSyncDialogMessage));
        canelProgressBar.setCancelable(false);

        return canelProgressBar;
    }

    public static ProgressDialog getCreateDeviceProgressBar(Context context){
        final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setTitle(getString(R.string.initDeviceDialogTitle));
        progressBar.setMessage(getString(R.string.initDeviceDialogMessage));
        progressBar.setCancelable(false);
        return progressBar;
    }


    /**
     * Passes a null listener, so the close button only dismisses the dialog.
     */
    public static AlertDialog.Builder getAlertDialog(Context context, String errorMessage) {
        return getAlertDialog(context, errorMessage, null);
    }

    /**
     * Returns a builder rather than a dialog, so the caller must create and show it; every call
     * logs the message as a warning.
     */
    public static AlertDialog.Builder getAlertDialog(Context context, String errorMessage, DialogInterface.OnClickListener onClickListener) {
        JottaLog.w("getAlertDialog errorMessage:" + errorMessage);

        // A null listener becomes a no-op so the close button is always present and just dismisses
        // the dialog.
        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
        }

        if (errorMessage != null) {
            return new AlertDialog.Builder(context).setTitle(getString(R.string.alert_title))
                    .setMessage(errorMessage)
                    .setNegativeButton(getString(R.string.alert_close_button), onClickListener);
        }
        else {
            // A null message shows the literal text "EMPTY" instead of a blank body.
            return new AlertDialog.Builder(context).setTitle(getString(R.string.alert_title))
                    .setMessage("EMPTY")
                    .setNegativeButton(getString(R.string.alert_close_button), onClickListener);
        }
    }

    /**
     * The first resource ending list that matches decides the type, in the order checked below, so
     * a name matching two lists gets the earlier type; names matching none are UNKNOWN.
     */
    public static ItemType filterFile(String name) {
        Resources res = MyApplicationAbstract.getAppContext().getResources();
        if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingPicture))) {
            return ItemType.PICTURE;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingMusic))) {
            return ItemType.MUSIC;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingVideo))) {
            return ItemType.VIDEO;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingPDF))) {
            return ItemType.PDF;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingPresentation))) {
            return ItemType.PRESENTATION;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingRichText))) {
            return ItemType.RICHTEXT;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingSpreadSheet))) {
            return ItemType.SPREADSHEET;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingText))) {
            return ItemType.TEXT;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingWord))) {
            return ItemType.WORD;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingXML))) {
            return ItemType.XML;
        }
        else if (checkEndsWithInStringArray(name, res.getStringArray(R.array.fileEndingZip))) {
            return ItemType.ZIP;
        }
        else {
            return ItemType.UNKNOWN;
        }
    }

    /**
     * Picks the largest unit the value reaches; for example 1_572_864 is below G but at least M,
     * so 1572864 / 1048576 = 1.5 gives "1.5 MB", while 500 falls through to divider 1 and gives
     * "500 B".
     */
    public static String convertToStringRepresentation(long bytes) {
        final long[] dividers = new long[]{ T, G, M, K, 1 };
        final String[] units = new String[]{ "TB", "GB", "MB", "KB", "B" };
        String result = null;
        try {
            // Zero shows as "0 MB" rather than "0 B", and negative values mean unlimited storage
            // and show that resource text.
            if(bytes == 0) {
                result = "0 MB";
                return result;
            } else if(bytes < 0){
                result = getString(R.string.unlimited_storage);
                return result;
            }
            for(int i = 0; i < dividers.length; i++) {
                long divider = dividers[i];
                if(bytes >= divider) {
                    result = format(bytes, divider, units[i]);
                    break;
                }
            }
        }catch (Exception e){
            // Any failure, such as a missing string resource, falls back to "0 MB".
            result = "0 MB";
        }
        return result;
    }

    /**
     * The pattern keeps at most one decimal and drops a zero one, so 2048 over K gives "2 KB" and
     * 1_228_800 over M (1.171875) gives "1.2 MB"; grouping and decimal symbols follow the default
     * locale.
     */
    private static String format(long size, long divider, String unitName) {
        double result = divider > 1 ? (double) size / (double) divider : (double) size;
        return new DecimalFormat("#,##0.#").format(result) + " " + unitName;
    }

    /**
     * Only the checked name is lowercased, so an ending in the arrays matches only if it is
     * written in lowercase; an empty array yields false.
     */
    private static boolean checkEndsWithInStringArray(String checkItsEnd,
                                                      String[] fileEndings) {
        boolean found = false;
        for (String aEnd : fileEndings) {
            if (checkItsEnd.toLowerCase().endsWith(aEnd)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Environment.getStorageState(File) needs API 19, which is why callers check SDK_INT above
     * JELLY_BEAN_MR2. A path on no storage volume, such as the app's files dir, reports
     * MEDIA_UNKNOWN and is usable.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkMediaStateIsOkOnKitkat(File file) {
        final String state = Environment.getStorageState(file);
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_UNKNOWN)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the root in this order: /mnt/emmc when external storage is not mounted and that path
     * exists, otherwise mounted external storage, otherwise the app's internal files directory.
     */
    public static File getLocalStoragePath() throws StorageMediaErrorException {
        File result = null;


        boolean htcInternalStorage;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && new File("/mnt/emmc").exists()) {
            htcInternalStorage = true;
        } else {
            htcInternalStorage = false;
        }

        String path = null;
        if (htcInternalStorage) {
            path = "/mnt/emmc";
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = MyApplicationAbstract.getAppContext().getFilesDir().getAbsolutePath();
        }

        // Check the path
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2
                && !checkMediaStateIsOkOnKitkat(new File(path))) {
            throw new StorageMediaErrorException("Data dir. is not MOUNTED!");
        }
        result = new File(path);
        return result;
    }


    /**
     * Swaps the fixed server URL prefix for INITIAL_CLIENT_PATH, decodes percent escapes such as
     * %20 into spaces, and prepends the storage root; a name without that prefix keeps its full
     * text after the root.
     */
    public static String convertServer2LocalFolder(String syncName) throws StorageMediaErrorException {
        String serverInitialClientFolderPath = Configuration.INITIAL_CLIENT_PATH;
        String convertedInitialClientFolder = syncName.replace("https://jfs.elnebex.com/jfs/", serverInitialClientFolderPath);
        return Utility.getLocalStoragePath() + Uri.decode(convertedInitialClientFolder);
    }


    /**
     * Uri.encode escapes every character except letters, digits and _-!.~'()*, so a whole path
     * comes back with its slashes turned into %2F.
     */
    public static String urlEncode(String path) {
        return Uri.encode(path);
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex digits; the
     * stream is closed in finally even when reading throws.
     */
    public static String createChecksum(File file) throws Exception {
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop ends once read returns -1 at end of file; a zero-byte read simply loops
            // again.
            while (numRead != -1) {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            }
            byte[] b = complete.digest();
            BigInteger number = new BigInteger(1, b);
            String hashText = number.toString(16);
            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints
            // only 31 digits; padding on the left with spaces and turning them into zeros restores
            // all 32.
            hashText = String.format("%32s", hashText).replace(' ', '0');
            return hashText;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * User u, device d, a media type and folder f give root + INITIAL_CLIENT_PATH + "u/d/Media/f";
     * non-media types leave out the "Media/" segment.
     */
    public static String getLocalPath (String backupTargetFolder, String currentRestoreDeviceName, SyncType type) throws StorageMediaErrorException {
        return getLocalStoragePath().getAbsolutePath() + Configuration.INITIAL_CLIENT_PATH + SettingManager.getInstance().getUsername() + "/" + currentRestoreDeviceName + "/" + (type.isMediaType ? "Media/" : "") + backupTargetFolder;
    }


    /**
     * Reads the whole file into memory as UTF-8.
     */
    public static String readTextFileIntoString(File configFile) throws IOException {
        return FileUtils.readFileToString(configFile, "UTF-8");
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmptyString(String usernm) {
        return usernm == null || usernm.equals("");
    }

    /**
     * Discards removeDirectory's result, so callers cannot tell whether the temp folder under
     * external storage was fully removed.
     */
    public static void removeTempDir() {
        File tempDir = new File(Environment.getExternalStorageDirectory() + Configuration.TEMP_PATH);
        removeDirectory(tempDir);
    }

    /**
     * Deletes depth first and returns true when the tree is gone or never existed; null or a plain
     * file returns false.
     */
    public static boolean removeDirectory(File directory) {

        if (directory == null)
            return false;
        if (!directory.exists())
            return true;
        if (!directory.isDirectory())
            return false;

        String[] list = directory.list();

        // File.list() may return null
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File entry = new File(directory, list[i]);

                if (entry.isDirectory()) {
                    // The first entry that cannot be deleted stops the walk and returns false, and
                    // entries removed before it stay deleted.
                    if (!removeDirectory(entry))
                        return false;
                } else {
                    if (!entry.delete())
                        return false;
                }
            }
        }

        return directory.delete();
    }

    /**
     * Clears the tokens before opening onboarding, so the next screen starts logged out.
     */
    public static void logOut(Activity activity) {
        TokenManager.getInstance().logout();
        OnboardingActivity.startFromActivity(activity);
    }

    /**
     * Tries Build.MODEL, then MODEL(1), MODEL(2) and so on, recursing until no item's title
     * matches; with titles "X" and "X(1)" and postFix 0 the result is "X(2)". Every item is cast
     * to DeviceInfo, so the list must hold only device entries.
     */
    public static String getAvailableDeviceName(List<UploadListItem> items, int postFix) {
        StringBuilder devicename = new StringBuilder(Build.MODEL);
        if (postFix > 0) {
            devicename.append("(").append(postFix).append(")");
        }

        for (UploadListItem listItem : items) {
            DeviceInfo device = (DeviceInfo) listItem;
            if (device.title.equals(devicename.toString())) {
                return getAvailableDeviceName(items, postFix + 1);
            }
        }

        return devicename.toString();
    }

    /**
     * Dismisses only a showing dialog, and logs a BadTokenException, which Android throws when the
     * dialog's window is gone, instead of letting it crash the caller.
     */
    public static void dismissDialogSafe(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }catch(WindowManager.BadTokenException bte){
            JottaLog.ex(bte);
        }
    }

    /**
     * Shows only a dialog that is not already showing; any exception, not just BadTokenException,
     * is logged and swallowed.
     */
    public static void showDialogSafe(Dialog dialog) {
        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }catch(WindowManager.BadTokenException bte){
            JottaLog.ex(bte);
        }catch (Exception ee){
            JottaLog.ex(ee);
        }
    }

    /**
     * Returns the first non-null argument, or null when all arguments are null, none are given, or
     * the array itself is null.
     */
    public static <X> X firstNonNull(X...objs){
        if(objs != null) {
            for (X obj : objs) {
                if (obj != null) {
                    return obj;
                }
            }
            return null;
        }else{
            return null;
        }
    }
    /**
     * Escapes only "#" and "+"; replaceAll takes regular expressions, so "+" needs "\\+" while "#"
     * does not.
     */
    public static String imageUrl(String imagePath){
        String newImageUrl = imagePath.replaceAll("#", "%23");
        newImageUrl = newImageUrl.replaceAll("\\+", "%2B");
        return newImageUrl;
    }
}
