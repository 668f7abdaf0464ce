/*
 * Carries the result of a phone number lookup and picks the signup welcome text from its
 * pre-subscription value.
 */
package com.elnebex.android.client.backend.opin.models;

import com.google.gson.annotations.SerializedName;
import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;

public class FindPhoneNumberResponse {

    public String username;
    @SerializedName("pre_subscription")
    public String preSubscription;

    /**
     * Input that StringUtil.isEmpty reports as empty yields the generic welcome. Every non-empty
     * value, whether the named bundle or any other, yields the brand welcome.
     */
    public static String getSignupWelcomeMessage(String preSubscription) {
        String message = "";

        if (StringUtil.isEmpty(preSubscription)) {
            //No BP match
            message = StringUtil.getString(R.string.phone_signup_welcome_generic);
        } else if (preSubscription.equals("ELGIGANTEN_PHONEHOUSE_BUNDLE")) {
            //Bundle BP match
            message = StringUtil.getString(R.string.phone_signup_welcome_brand);
        } else {
            //Other BP match
            message = StringUtil.getString(R.string.phone_signup_welcome_brand);
        }

        return message;
    }

}
