/*
 * Second login step that asks for a code after the username and password. The fragment is built
 * with those credentials in its arguments, shows two entry fields, and submits the joined code
 * with them. Typing three or more characters in the first field moves focus to the second, and
 * backspace on an empty second field moves it back. Every edit turns the submit button green once
 * the joined text is at least six digits, and purple otherwise. submitCode runs a LoginTask whose
 * callback either tells the delegate the login succeeded or resets the button and shows an
 * invalid-code dialog.
 */
package com.elnebex.android.client.onboarding.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;

public class Login2FACodeFragment extends OnboardingBaseFragment {

	public static final String TAG = Login2FACodeFragment.class.getSimpleName();

	/**
	 * Filled in onCreate from the arguments and sent again with the code, because LoginTask takes
	 * all three.
	 */
	private String username;
	private String password;

	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.phone_verify_desc)
	TextView description;
	@BindView(R.id.validation_code_1)
	AppCompatEditText validationCodeField1;
	@BindView(R.id.validation_code_2)
	AppCompatEditText validationCodeField2;
	@BindView(R.id.submit_code)
	Button submitButton;

	/**
	 * The keys must match those read in onCreate. Keeping the values in the arguments Bundle lets
	 * them survive the system recreating the fragment.
	 */
	public static Login2FACodeFragment newInstance(String username, String password) {
		Bundle args = new Bundle();
		args.putString("username", username);
		args.putString("password", password);
		Login2FACodeFragment frag= new Login2FACodeFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() is only set when the fragment came from newInstance; a fragment made any
		// other way fails here.
		username = getArguments().getString("username");
		password = getArguments().getString("password");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_otp, container, false);
		// This must run before the toolbar and field setup below, since those fields stay null
		// until ButterKnife fills them.
		ButterKnife.bind(this, view);
		toolbar.setTitle(R.string.phone_login_otp_title);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		setupValidationCodeField();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setupValidationCodeField() {
		validationCodeField1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int length = s.toString().length();
				Log.d(TAG, "afterTextChanged: " + length);
				// With "123" focus jumps to the second field. Pasting "123456" into the first
				// field also jumps, and isCodeValid still accepts it because it joins both fields.
				if (length >= 3) {
					Log.d(TAG, "Jump:" + length);
					validationCodeField2.requestFocus();
				}

				updateSubmitButton();
			}
		});
		validationCodeField2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int length = validationCodeField2.getText().toString().length();
				// Focus moves only when there is nothing left to delete. Only the key press counts:
				// by the release, the last character is already gone.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {//this is for backspace
					if (length == 0) {
						validationCodeField1.requestFocus();
					}
				}

				// Returning false leaves the key to the edit text, so the deletion itself still
				// happens.
				return false;
			}
		});
		validationCodeField2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				updateSubmitButton();
			}
		});
		// The keyboard is forced visible only if the first field actually took focus.
		if (validationCodeField1.requestFocus()) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

	}

	private void updateSubmitButton() {
		// When the fragment is detached, getActivity() has no context to load the drawable from,
		// so the button is left as it is.
		if (isAdded()) {
			if (isCodeValid()) {
				submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_green_background));
			} else {
				submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_purple_background));
			}
		}
	}

	private boolean isCodeValid() {
		String code = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
		Log.d(TAG, "isCodeValid: length=" + code.length());
		// Only a minimum length is enforced. For example, "12345" fails on length, "12a456" fails
		// in the digit loop, and "1234567" passes.
		if (code.length() >= 6) {
			for (int i = 0; i < code.length(); i++) {
				if (!Character.isDigit(code.charAt(i))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@OnClick(R.id.submit_code)
	public void submitCode() {
		if (!isCodeValid()) {
			invalidCode();
		} else {
			// Disabling the button blocks a second submit from starting another LoginTask until
			// invalidCode re-enables it.
			setLoading(true);
			final String code = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();

			Log.d(getClass().getSimpleName(), "Submitting code");

			new LoginTask(username, password, code, new LoginTask.Callback() {
				@Override
				public void onLogin(boolean success) {
					if (success) {
						// On success the button stays in its loading state while the delegate
						// takes over.
						delegate.onLogin();
					} else {
						invalidCode();
					}
				}

				@Override
				public void onOTPNeeded() {
					// Being asked for a code again is handled the same as a rejected code.
					invalidCode();
				}
			}).execute();
		}
	}

	private void invalidCode() {
		// A login that ends after the user has left the screen has nothing to show.
		if (!isAdded()) {
			return;
		}
		// Both fields keep their text. The button is restored and focus returns to the first field
		// for retyping.
		setLoading(false);
		validationCodeField1.requestFocus();

		OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
	}

	private void setLoading(boolean isLoading) {
		int textRes;
		if (isLoading) {
			textRes = R.string.phone_loading;
		} else {
			textRes = R.string.phone_next;
		}

		// The button is disabled while loading and shows the loading text; otherwise it is enabled
		// with the next-step text.
		submitButton.setEnabled(!isLoading);
		submitButton.setText(getString(textRes));
	}

	@OnClick(R.id.phone_back)
	public void back() {
		// The keyboard, held visible by the soft input mode set in setupValidationCodeField, is
		// hidden before the delegate switches screens.
		KeyboardHelper.hideKeyboard(getActivity());
		delegate.showLogin(null);
	}

}
