package com.elnebex.android.client.data;

/**
 * The web addresses the server gives for this user; "" where it gives none.
 */
public class WebSiteLinks {
    public String facebookLink;
    public String faqLink;
    public String supportLink;
    public String homePageLink;
    public String upgradeLink;
    public String downloadWinLink;
    public String downloadMacLink;
    public String forumLink;
}
