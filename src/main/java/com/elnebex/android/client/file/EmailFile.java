/*
 * Shares one local file through a send chooser: after the base action runs, it builds an
 * ACTION_SEND intent with a subject, body text and the file as a stream, and lets the user pick
 * the target app.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.utility.StringUtil;

import java.io.File;

public class EmailFile extends FileManipulation {

    public EmailFile(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        super(context, fileInfo, localFilePath);
    }

    @Override
    public void doAction() {

        super.doAction();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringUtil.getString(R.string.email_subject));
        // The attachment URI is a file scheme URI built straight from localFilePath, with no
        // content provider involved.
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localFilePath)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtil.getString(R.string.email_body));
        context.startActivity(Intent.createChooser(sendIntent,
                StringUtil.getString(R.string.email_chooser_title)));
    }

}
