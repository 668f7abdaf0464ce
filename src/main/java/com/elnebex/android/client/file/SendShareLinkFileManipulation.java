/*
 * Sends a public share link by email. The constructor keeps the link code, and doAction puts the
 * HTML body from constructHtmlBody into an ACTION_SEND intent typed message/rfc822 and opens a
 * chooser.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.elnebex.android.client.R;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

public class SendShareLinkFileManipulation extends FileManipulation {

	private String __publicLinkCode;

	/**
	 * Uses the context-only base constructor, so no file info or local path is set. A null link
	 * code is rejected at once with IllegalArgumentException.
	 */
	public SendShareLinkFileManipulation(Context inputContext,String publicLinkCode) {
		super(inputContext);
		if (publicLinkCode == null) {
			throw new IllegalArgumentException("PublicKey is null can't make link!");
		}
		__publicLinkCode = publicLinkCode;
	}

	@Override
	public void doAction() {
		super.doAction();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringUtil.getString(R.string.email_subject));
		// The HTML string is turned into styled text by Html.fromHtml before it becomes the body
		// text.
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(constructHtmlBody()));
		context.startActivity(Intent.createChooser(sendIntent,
				StringUtil.getString(R.string.email_chooser_title)));
	}

	/**
	 * Builds the link as share base URL + username + "/" + link code, e.g. base "B", user "u" and
	 * code "c" give "Bu/c". The link is wrapped as an anchor, followed by the header text, the
	 * promotion text and a link to the main web URL.
	 */
	public String constructHtmlBody(){

		String mainWebUrl = StringUtil.getString(R.string.web_gui_link_url);
		String shareBaseUrl = StringUtil.getString(R.string.share_url);
		String bodyHeader = StringUtil.getString(R.string.email_body_header);
		String promotionText = StringUtil.getString(R.string.email_body_promo);
		String username = SettingManager.getInstance().getUsername();

		StringBuilder builder = new StringBuilder();
		builder.append(shareBaseUrl);
		builder.append(username);
		builder.append("/");
		builder.append(__publicLinkCode);

		String link = builder.toString();
		StringBuilder msg = new StringBuilder();

		msg.append(
				"<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
						"</head><body dir=\"auto\"><div><a href=\"")
				.append(link).append("\">").append(link).append("</a>")
				.append("<p>").append(bodyHeader).append("</p>")
				.append("<p> ").append(promotionText).append(" ")
				.append("<a href=\"").append(mainWebUrl).append("\">")
				.append(mainWebUrl).append("</a>")
				.append("</p>")
				.append("</div>")
				.append("<div><br><br><div><br></div></div>")
				.append("</body></html>");
		return msg.toString();
	}

}
