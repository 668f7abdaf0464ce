/*
 * The URIs are parsed once, when the class loads, and every caller shares them.
 */
package com.elnebex.android.client.backup;

import android.net.Uri;

/**
 * The SMS and MMS providers' addresses.
 */
public class BackupConstants {
    /**
     * The inbox and sent sub-paths narrow the provider's rows to one box, while the bare address
     * covers them all.
     */
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");
    public static final Uri SMS_SENT_CONTENT_URI = Uri.parse("content://sms/sent");
    public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
    public static final Uri MMS_INBOX_CONTENT_URI = Uri.parse("content://mms/inbox");
    public static final Uri MMS_SENT_CONTENT_URI = Uri.parse("content://mms/sent");
    /**
     * The combined provider holds both kinds of message, and its conversations path lists threads
     * rather than single messages.
     */
    public static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms");
    public static final Uri MMS_SMS_CONVERSATION_URI = Uri.parse("content://mms-sms/conversations");
}
