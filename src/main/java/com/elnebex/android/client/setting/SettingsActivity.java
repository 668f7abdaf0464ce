/*
 * Builds the app's settings screen from the preference XML and ties each control to the shared
 * SettingManager. onCreate loads the preferences, wires the checkbox listeners and the info and
 * link rows in initSettingInfo, then attaches the storage-limit dialog in
 * handleStorageClickListener, and finally sets up the action bar. Checkbox clicks read the value
 * just persisted in the default SharedPreferences and copy it into SettingManager. The storage
 * dialog and the seek-bar listener share the min, max, text and slider fields. Pressing Done
 * writes a new local storage capacity back and refreshes the summary row.
 */
package com.elnebex.android.client.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.Locale;

/**
 * Preference screen hosted in an AppCompat-style activity so that getSupportActionBar is available
 * for the up button.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		// Preferences must be inflated before either setup method runs, since both look rows up by
		// key and dereference the result.
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.preferences);
		Configuration.prepareConfiguration(this);
		// Must run before handleStorageClickListener's dialog is used, because it fills
		// settingCachePref, which the Done button updates.
		initSettingInfo();
		handleStorageClickListener();
		setTitle(StringUtil.getString(R.string.setting_menu));
		ActionBar ab = getSupportActionBar();
		ab.show();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records a screen view on every resume, so returning from a launched link or another app
		// counts again.
		Analytics.registerScreenView(R.string.analytics_screen_settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled below simply closes this screen instead of navigating to a
			// parent activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void initSettingInfo() {
		// Each listener reads from these default preferences rather than from the checkbox
		// objects.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		final CheckBoxPreference autoBackup3g = (CheckBoxPreference)findPreference("preferences_3g_backup");
		// A CheckBoxPreference toggles and persists its new state before the click listener runs,
		// so prefs already hold the value the user just chose.
		autoBackup3g.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Turning mobile-data backup on needs confirmation. Turning it off is applied at
				// once in the else branch.
				if(prefs.getBoolean("preferences_3g_backup",false)){
					AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
					alertDialog.setTitle(StringUtil.getString(R.string.three_g_warning_title));
					alertDialog.setMessage(StringUtil.getString(R.string.three_g_warning_message));
					alertDialog.setButton(StringUtil.getString(R.string.ok_button),new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
								// Only the OK path copies the enabled state into SettingManager
								// and makes sure the sync service is running.
								SettingManager.getInstance().setAutoBackup3g(prefs.getBoolean("preferences_3g_backup",false));
								SyncronizeService2.startServiceIfNotRunning();
						}
					});
					alertDialog.setButton2(StringUtil.getString(R.string.cancel_button),new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								// Unchecking through setChecked persists false again, so the
								// stored preference matches the refusal. SettingManager is left
								// unchanged on this path.
								autoBackup3g.setChecked(false);
							}
					});
					alertDialog.setCancelable(true);
					// Back or a tap outside the warning reverts the checkbox as Cancel does.
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							autoBackup3g.setChecked(false);
						}
					});
					// The change is not applied until a button or cancel event fires. Until then
					// only the persisted preference holds true.
					Utility.showDialogSafe(alertDialog);
				}else{
					SettingManager.getInstance().setAutoBackup3g(prefs.getBoolean("preferences_3g_backup",false));
				}
				return true;
			}
		});

		final CheckBoxPreference autoBackupWifi = (CheckBoxPreference) findPreference("preferences_wifi_backup");
		autoBackupWifi.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		    // Wifi backup defaults to true when the key is unset, unlike mobile data, which
		    // defaults to false.
		    SettingManager.getInstance().setAutoBackupWifi(prefs.getBoolean("preferences_wifi_backup", true));
		    return true;
		  }

		});
		
		final CheckBoxPreference showNotification = (CheckBoxPreference) findPreference("preferences_show_notification");
		showNotification.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		    SettingManager.getInstance().setShowNotification(prefs.getBoolean("preferences_show_notification", true));
		    return true;
		  }

		});

		Preference oPref = findPreference("preferences_username");
		// The username and the rows below are display-only summaries filled once at creation and
		// not refreshed while the screen stays open.
		oPref.setSummary(SettingManager.getInstance().getUsername());
		oPref = findPreference("preferences_language");
		// Shows the device's default locale, for example English (United States), as a
		// non-clickable row.
		oPref.setSummary(Locale.getDefault().getDisplayName());
		oPref.setSelectable(false);
		oPref = findPreference("preferences_version");
		// NB: We're only interested showing the versionName_versionCode
		oPref.setSummary(MyApplicationAbstract.APP_VERSION_NAME + "_" + MyApplicationAbstract.APP_VERSION_CODE + (MyApplicationAbstract.DEVELOPER_MODE ? " devBuild" : "" ));
		oPref.setSelectable(false);
		// Every link row below is removed from this group when it is absent or has no configured
		// link, so the group must exist in the XML.
		PreferenceGroup pg = (PreferenceGroup) findPreference("settings_information_key");
		// show the support link only if one is configured
		Preference support_link_key = findPreference("support_link_key");
		// The link is captured as final so the click listener opens the value read now, even if
		// the setting changes later.
		final String support_link = StringUtil.trimToNull(SettingManager.getInstance().getSupportLink());
		// The row stays and opens the link in an external viewer only when both the row and a
		// non-null trimmed link exist.
		if (support_link_key != null && support_link != null) {
			support_link_key.setSelectable(true);
			support_link_key.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(support_link));
					startActivity(i);
					return true;
				}
			});
		} else {
			// remove the preference
			pg.removePreference(support_link_key);
		}
		
		// show the Facebook link only if one is configured
		Preference facebook_link_key = findPreference("facebook_link_key");
		// The Facebook, FAQ, home page, upgrade and forum blocks repeat the support-link pattern,
		// each with its own key and SettingManager getter.
		final String facebook_link = StringUtil.trimToNull(SettingManager.getInstance().getFacebookLink());
		if (facebook_link_key != null && facebook_link != null) {
			facebook_link_key.setSelectable(true);
			facebook_link_key.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(facebook_link));
					startActivity(i);
					return true;
				}
			});
		} else {
			// remove the preference
			pg.removePreference(facebook_link_key);
		}
		
		// show the FAQ link only if one is configured
		Preference faq_link_key = findPreference("faq_link_key");
		final String faq_link = StringUtil.trimToNull(SettingManager.getInstance().getFaqLink());
		if (faq_link_key != null && faq_link != null) {
			faq_link_key.setSelectable(true);
			faq_link_key.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(faq_link));
					startActivity(i);
					return true;
				}
			});
		} else {
			// remove the preference
			pg.removePreference(faq_link_key);
		}
		
		// show the home page link only if one is configured
		Preference homepage_link_key = findPreference("homepage_link_key");
		final String homepage_link = StringUtil.trimToNull(SettingManager.getInstance().getHomePageLink());
		if (homepage_link_key != null && homepage_link != null) {
			homepage_link_key.setSelectable(true);
			homepage_link_key.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(homepage_link));
					startActivity(i);
					return true;
				}
			});
		} else {
			// remove the preference
			pg.removePreference(homepage_link_key);
		}

		// show the upgrade link only if one is configured
		Preference upgrade_link_key = findPreference("upgrade_link_key");
		final String upgrade_link = StringUtil.trimToNull(SettingManager.getInstance().getUpgradeLink());
		if (upgrade_link_key != null && upgrade_link != null) {
			upgrade_link_key.setSelectable(true);
			upgrade_link_key.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(upgrade_link));
					startActivity(i);
					return true;
				}
			});
		} else {
			// remove the preference
			pg.removePreference(upgrade_link_key);
		}
		
		// show the forum link only if one is configured
		Preference forum_link_key = findPreference("forum_link_key");
		final String forum_link = StringUtil.trimToNull(SettingManager.getInstance().getForumLink());
		if (forum_link_key != null && forum_link != null) {
			forum_link_key.setSelectable(true);
			forum_link_key.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(forum_link));
					startActivity(i);
					return true;
				}
			});
		} else {
			// remove the preference
			pg.removePreference(forum_link_key);
		}

		// Each storage figure is a byte count that convertToStringRepresentation turns into
		// display text.
		oPref = findPreference("preferences_free_space_on_jotta");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getServerFreeSpace());
		oPref.setSummary(tmpText);
		oPref = findPreference("preferences_used_space_on_jotta");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getServerUsage());
		oPref.setSummary(tmpText);
		oPref = findPreference("preferences_used_local_file_cache");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalUsage());
		oPref.setSummary(tmpText);
		oPref = findPreference("preferences_max_space_on_device");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalStorageCapacity());
		oPref.setSummary(tmpText);
		// The storage-limit row is kept so the dialog's Done button can update its summary without
		// another lookup.
		settingCachePref = oPref;
	}

	/**
	 * Set only by initSettingInfo and read by the Done button.
	 */
	private Preference settingCachePref;
	/**
	 * Created each time the storage dialog opens. Done reads its progress to compute the new
	 * capacity.
	 */
	public SeekBar slider;
	/**
	 * Bound when the dialog opens and updated by seekBarChangeListener, which therefore must not
	 * fire before a dialog exists.
	 */
	private TextView currentText;
	/**
	 * Slider bounds in bytes: min is the current local usage and max the allowed maximum. Both are
	 * set when the dialog opens and used by the listener and the Done button.
	 */
	private long max_storage_size, min_storage_size;
	/**
	 * Kept in a field so the Done and Cancel handlers can dismiss the same dialog they belong to.
	 */
	private Dialog dialog;
	/**
	 * Scratch buffer for formatted sizes, reused by both setup methods and the Done handler.
	 */
	private String tmpText = "";

	/** Handle the click event for the max local storage preference */
	private void handleStorageClickListener() {
		Preference usageSpacePref = findPreference("preferences_max_space_on_device");
		usageSpacePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {

				// In browse mode no local cache limit can be set, so only a message is shown.
				if (Configuration.getModeOfApplication() == ModeOfApplication.BROWSE) {  
					String message = StringUtil.getString(R.string.browse_mode_message);		        
		    	AlertDialog alertDialog = Utility.getAlertDialog(SettingsActivity.this, message).create();
		    	alertDialog.show();
				} else if(!DataAccess.getInstance().checkSDCardIsMounted()){
					String message = StringUtil.getString(R.string.browse_mode_message);		        
		    	AlertDialog alertDialog = Utility.getAlertDialog(SettingsActivity.this, message).create();
		    	alertDialog.show();
		    	Configuration.setModeOfApplication(ModeOfApplication.BROWSE);
				}else{
					dialog = new Dialog(SettingsActivity.this);
					dialog.setContentView(R.layout.seekbar);
					dialog.setTitle("Storage");
					currentText = (TextView) dialog.findViewById(R.id.storage_current);
					long setting_storage_size = SettingManager.getInstance().getLocalStorageCapacity();
					tmpText = Utility.convertToStringRepresentation(setting_storage_size);
					currentText.setText(tmpText);
					TextView maxText = (TextView) dialog.findViewById(R.id.storage_max);
					max_storage_size = SettingManager.getInstance().getMaxSizeOfStorage();
					tmpText = Utility.convertToStringRepresentation(max_storage_size);
					maxText.setText(tmpText);
					TextView minText = (TextView) dialog.findViewById(R.id.storage_min);
					// The lower bound is the space already used, so the slider cannot set a limit
					// below current usage.
					min_storage_size = SettingManager.getInstance().getLocalUsage();
					tmpText = Utility.convertToStringRepresentation(min_storage_size);
					minText.setText(tmpText);
					// Maps the stored capacity onto the slider's 0–100 scale between local usage
					// (min) and the maximum allowed (max). For example, min 1,000, max 5,000 and
					// capacity 3,000 give (100 * 2,000) / 4,000 = 50. With no free space min equals
					// max, and the slider starts at 0.
					long progress = max_storage_size == min_storage_size ? 0
							: (100 * (setting_storage_size - min_storage_size))/(max_storage_size - min_storage_size);
					slider = (SeekBar) dialog.findViewById(R.id.slider);
					slider.setProgress((int) progress);
					// The listener is attached after setProgress, so the initial position does not
					// overwrite the text set above. From then on every move reformats it.
					slider.setOnSeekBarChangeListener(seekBarChangeListener);
					Button btnDone = (Button) dialog.findViewById(R.id.Done);
						btnDone.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Inverse of the mapping above. With min 1,000 and max 5,000,
								// progress 50 gives 1,000 + (50 * 4,000) / 100 = 3,000. Integer
								// division can shift a value slightly on a round trip: min 0, max
								// 300 and capacity 10 give progress 3, which maps back to 9.
								long newSettingStorage =
									min_storage_size + (slider.getProgress() * (max_storage_size - min_storage_size))/100;
		
								// Only Done saves a value. Cancel or dismissing the dialog leaves
								// the stored capacity unchanged.
								SettingManager.getInstance().setLocalStorageCapacity(newSettingStorage);
								tmpText = Utility.convertToStringRepresentation(newSettingStorage);
								settingCachePref.setSummary(tmpText);
								Utility.dismissDialogSafe(dialog);
							}
						});
		
						Button btnCancel = (Button) dialog.findViewById(R.id.Cancel);
						btnCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Utility.dismissDialogSafe(dialog);
							}
						});
						Utility.showDialogSafe(dialog);
				}
			// Returning true marks the click as handled in every branch.
			return true;
			}
		});
	}


	/**
	 * Shows the capacity the current position would save, using the same formula as Done. With min
	 * 0, max 10,000 and progress 25 it shows 2,500.
	 */
	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			currentText.setText(Utility.convertToStringRepresentation(min_storage_size +
				(progress * (max_storage_size - min_storage_size))/100));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	
  @Override
  public void onBackPressed() {
      // Delegates to the default behaviour, which finishes the activity like the up button does.
      super.onBackPressed();
  }

}
