/*
 * Signs a user in off the main thread and stores their account state. doInBackground gets a token
 * with the credentials and optional one-time code, fetches the customer record, and wipes local
 * data and settings if a different user was signed in before. It then saves the new user and loads
 * the account's web links, returning an HTTP-style status. onPostExecute, on the main thread,
 * turns that status into one Callback call and then drops the credentials and callback.
 */
package com.elnebex.android.client.onboarding.login;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.backend.ApiManager;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backend.jpapi.models.Customer;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Response;

public class LoginTask extends AsyncTask<Void, Void, Integer> {

	public static final String TAG = LoginTask.class.getSimpleName();
	private Callback mCallback;

	private String username;
	private String password;
	private String otpCode;

	public LoginTask(String username, String password, String otpCode, Callback callback) {
		this.username = username;
		this.password = password;
		this.otpCode = otpCode;
		mCallback = callback;
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		try{
			// Any status other than 200, including the 666 that onPostExecute treats as needing a
			// one-time code, is returned unchanged.
			int tokenResponse = TokenManager.getInstance().getTokenWithUserCredentials(username, password, otpCode);

			if(tokenResponse != 200){
				return tokenResponse;
			}

			Response<Customer> response = ApiManager.customerApiClient().getCustomer().execute();
			Customer customer = response.body();
			// A failed or empty customer reply returns 400, like an IOException below, so the
			// caller sees only a failed login.
			if (response.code() == 200 && customer != null){
				final String realUsername = customer.username;

				SyncNotificationManager.cancelNotification();

				// check and remove data if this is another user
				String oldUser = SettingManager.getInstance().getPreviousUsername();
				// An empty previous username, as on a first login, skips the wipe, and so does the
				// same account signing in again.
				if(!Utility.isEmptyString(oldUser) && !oldUser.equals(realUsername)){
					Log.d(TAG,"New user. Wiping data! oldUser="+oldUser+", newUser="+customer.username);
					// wipe all data and disable auto sync
					JottaBackupPreferenceManager.disableAllAutoStoreTypes();
					DataAccess.getInstance().clearAllTables();

					//reset settings
					SettingManager.getInstance().setDeviceName(null);
					SettingManager.getInstance().setUsername("");
					SettingManager.getInstance().setPassword("");
					SettingManager.getInstance().setCID(null);
					SettingManager.getInstance().setSID(null);

					SettingManager.getInstance().setCurrentDeviceInited(false);
					SettingManager.getInstance().setFirstStartup(true);
					SettingManager.getInstance().setHasShownNo3GSyncDialog(false);
				}

				SettingManager.getInstance().setUserInfo(realUsername, "");
				SettingManager.getInstance().updateLastUserLoggedIn();

				Customer.updateCrashlyticsUserData(customer);

				// Failures while loading links are caught inside loadLinks, so they never change
				// the returned status.
				loadLinks(realUsername);
			}
			else{
				return 400;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return 400;
		}

		return 200;
	}

	@Override
	protected void onPostExecute(Integer status) {
		super.onPostExecute(status);
		// 666 signals that a one-time password is required
		if (mCallback != null && status == 666) {
			mCallback.onOTPNeeded();
		}
		else if (mCallback != null) {
			mCallback.onLogin(status == 200);
		}
		// Credentials and callback are dropped so the finished task holds no reference to them or
		// to the fragment behind the callback.
		username = null;
		password = null;
		mCallback = null;
	}

	private void loadLinks(String accountUsername){
		try {
			// The account's username from the customer call, not the name typed (an e-mail or
			// phone number logs in too).
			String url = "https://api.example/rest/info/linksByUsername/" + accountUsername + "?APIKEY=YOUR_API_KEY";

			Log.d(TAG, "--> REQUEST: linksByUsername");
			Response<ResponseBody> response = ApiManager.jfsClient().getRequest(url).execute();
			Log.d(TAG, "<-- RESPONSE: statusCode=" + response.code());
			ResponseBody body = response.body();
			// A non-200 status or missing body leaves the stored links unchanged; parse and I/O
			// errors are logged and reported rather than thrown.
			if(response.code() == 200 && body != null){
				InputStream is = body.byteStream();
				JottaXmlParser parser = new JottaXmlParser();
				Document doc = parser.parseInputStream(is);
				WebSiteLinks links = parser.parseWebSiteLinksResponseXml(doc);

				if (links != null) {
					SettingManager.getInstance().setSupportLink(links.supportLink);
					SettingManager.getInstance().setHomePageLink(links.homePageLink);
					SettingManager.getInstance().setUpgradeLink(links.upgradeLink);
					SettingManager.getInstance().setForumLink(links.forumLink);
					SettingManager.getInstance().setFacebookLink(links.facebookLink);
					SettingManager.getInstance().setFaqLink(links.faqLink);
				}
			}
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}


	/**
	 * For each task, onPostExecute calls exactly one of these, and only once.
	 */
	public interface Callback {
		void onLogin(boolean success);
		void onOTPNeeded();
	}
}
