/*
 * Opens a local file in another app. It wraps the path in a content URI from the app's
 * FileProvider and tags it with the item's MIME type. It grants each matching app read and write
 * access to that URI, then shows a chooser.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.utility.StringUtil;

import java.io.File;
import java.util.List;

public class OpenFileWithApps extends FileManipulation {

    public OpenFileWithApps(Context context, AbstractFileItemInfo fileInfo,
                            String localFilePath) {
        super(context, fileInfo, localFilePath);
    }

    @Override
    public void doAction() {
        super.doAction();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Log.d(OpenFileWithApps.class.getSimpleName(), "doAction: did");
        // The authority is the application package name plus ".provider"; getUriForFile throws if
        // no provider with that authority covers the file.
        Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(localFilePath));
        // The chooser lists apps by this MIME type, taken from fileInfo. The apps that can view it
        // are looked up with it.
        intent.setDataAndType(photoURI, fileInfo.mimeType);
        // Only activities matching with MATCH_DEFAULT_ONLY are listed. Each gets the URI grant
        // before the chooser opens, because the intent itself sets no grant flags.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(intent,
                StringUtil.getString(R.string.open_with_file_menu)));
    }

}
