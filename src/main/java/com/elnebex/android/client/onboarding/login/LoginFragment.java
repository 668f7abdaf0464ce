/*
 * Shows the login screen, checks what the user typed and runs the sign-in, while reshaping the
 * layout when the soft keyboard opens or closes. A tap on the login button or Done/Enter on the
 * password field reaches handleLogin, which validates input and picks a path: a phone number is
 * first resolved to a username through a Retrofit lookup, and anything else goes straight to
 * login, which starts a LoginTask and reports the outcome to the delegate. mWaitingForResult
 * blocks new attempts while one is running. Separately, onGlobalLayout measures how much of the
 * window the keyboard covers and moves the bottom view into or out of the scrollable input
 * wrapper.
 */
package com.elnebex.android.client.onboarding.login;

import android.app.Service;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.forgotpassword.ForgotPasswordDialog;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;
import com.elnebex.android.client.onboarding.util.PhoneCountryManager;
import com.elnebex.android.client.onboarding.util.TelephoneCountryCode;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import retrofit2.Call;
import retrofit2.Response;

public class LoginFragment extends OnboardingBaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.scrollView) ScrollView scrollView;
	@BindView(R.id.login) Button loginButton;
	@BindView(R.id.progressBar) ProgressBar progressBar;
	@BindView(R.id.username) AppCompatEditText usernameField;
	@BindView(R.id.password) AppCompatEditText passwordField;

	private static final String USERNAME = "USERNAME";
	public static final String TAG = LoginFragment.class.getSimpleName();
	private View mRootView;
	private Animation shakeAnimation;

	/**
	 * scrollAdded and scrollRemoved make addScroll and removeScroll act once per keyboard change,
	 * and heightOfRootInit lets only the first layout pass record the content height.
	 */
	private boolean mWaitingForResult, heightOfRootInit = false, scrollAdded = false, scrollRemoved = false;
	/**
	 * heightOfRoot is the content height that removeScroll restores; heightOfKeyBoard keeps the
	 * last keyboard height above 1 px, which addScroll adds to the wrapper.
	 */
	private int heightOfRoot, heightOfKeyBoard;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	/**
	 * Prefills the username field; setupViews then moves focus to the password field.
	 */
	public static LoginFragment newInstance(String username) {
		Bundle b = new Bundle();
		b.putString(USERNAME, username);
		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept because onStart, onStop and the keyboard layout code all work on its
		// view tree.
		mRootView = inflater.inflate(R.layout.fragment_login, container, false);
		// Binding must come before setupViews, which uses the bound fields.
		ButterKnife.bind(this, mRootView);
		setupViews();

		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Removed in onStop and onDestroy, which also nulls mRootView; onGlobalLayout checks for
		// that.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRootView != null) {
			mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			mRootView = null;
		}
		shakeAnimation = null;
	}

	private void setupViews() {
		KeyboardHelper.openKeyboard(usernameField, getContext());
		toolbar.setTitle(R.string.login);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.showWelcome();
			}
		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either a hardware Enter key or the keyboard's Done action submits; returning
				// true consumes the event, and other actions fall through to default handling.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					KeyboardHelper.closeKeyboard(passwordField);
					handleLogin();
					return true;
				}

				return false;
			}
		});

		final Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey(USERNAME)) {
				// The prefill runs whenever the key is present; getString falls back to an empty
				// string when the stored value is null.
				usernameField.setText(arguments.getString(USERNAME, ""));
				passwordField.requestFocus();
			}
		}

		// Loaded once and reused for every shake, both in validation and after a failed login.
		shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
	}

	@OnClick(R.id.login)
	void login(View view) {
		Log.d(TAG, "login: ");
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		KeyboardHelper.closeKeyboard(passwordField);
		handleLogin();
	}

	private void handleLogin() {
		// Ignores submits while a lookup or login is running; the flag is cleared only in the
		// login callback's onLogin.
		if (mWaitingForResult) {
			return;
		}

		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();

		// The checks run in order and the first failure wins, so an empty password is reported
		// only once the username has passed.
		if (OnboardingValidator.isEmptyString(username) || (username.contains("@") && !OnboardingValidator.validateEmail(username))) {
			usernameField.startAnimation(shakeAnimation);
			usernameField.requestFocus();
			usernameField.setError(getString(R.string.invalid_email));
		}
		else if (OnboardingValidator.isEmptyString(password)) {
			passwordField.startAnimation(shakeAnimation);
			passwordField.requestFocus();
			passwordField.setError(getString(R.string.invalid_password));
		}
		else if (!username.contains("@") && OnboardingValidator.validatePhone(username)) {
			loginWithPhoneNumber(username, password);
		}
		else if (username.contains("@") || OnboardingValidator.validateUsername(username)) {
			login(username, password, null);
		}
		else {
			usernameField.startAnimation(shakeAnimation);
			usernameField.requestFocus();
			usernameField.setError(getString(R.string.invalid_username));
		}
	}

	private void loginWithPhoneNumber(final String number, final String password) {
		// Progress and locked controls are set here already, because the number lookup runs
		// asynchronously before login sets them again.
		mWaitingForResult = true;
		setProgressbar(true);
		setClickableState(false);

		// Normalizes to international form with a leading +: 0044123 becomes +44123, and a local
		// 7123 with own country code 44 becomes +447123; without a known country a fixed prefix is
		// used.
		String cleanNumber = "";
		if (number.startsWith("+")) {
			cleanNumber = number;
		}
		else if (number.startsWith("00")) {
			cleanNumber = number.replaceFirst("00", "+");
		}
		else {
			final TelephoneCountryCode myCountry = PhoneCountryManager.getMyCountry();
			if (myCountry != null) {
				cleanNumber = "+" + myCountry.getTelephoneCode() + number;
			}
			else {
				cleanNumber = "+47" + number;
			}
		}

		final String brand = getString(R.string.brand);
		Log.d(TAG, "loginWithPhoneNumber: Clean number: " + cleanNumber);
		// The lookup gets 00 in place of the first +, so +44123 is sent as 0044123.
		String serverNumber = cleanNumber.replaceFirst("\\+", "00");
		Log.d(TAG, "loginWithPhoneNumber: Server number: " + serverNumber);
		final String numberForLogin = cleanNumber;

		// Resolve the phone number to a username; fall back to the number itself if lookup fails
		Opin.phoneService().findNumber(serverNumber, brand).enqueue(new retrofit2.Callback<FindPhoneNumberResponse>() {
			@Override
			public void onResponse(Call<FindPhoneNumberResponse> call, Response<FindPhoneNumberResponse> response) {
				// Only a 200 uses the resolved username; any other status or a network failure
				// retries with the number as typed, while numberForLogin still marks the attempt
				// as a phone login.
				if (response.code() == 200) {
					FindPhoneNumberResponse findResponse = response.body();
					login(findResponse.username, password, numberForLogin);
				}
				else {
					login(number, password, numberForLogin);
				}
			}

			@Override
			public void onFailure(Call<FindPhoneNumberResponse> call, Throwable t) {
				login(number, password, numberForLogin);
			}
		});
	}

	/**
	 * cleanNumber is null for username and e-mail logins; when set, it selects the Phone method
	 * for analytics and is written back into the username field after a failure.
	 */
	private void login(final String username, final String password, final String cleanNumber) {
		mWaitingForResult = true;
		setProgressbar(true);
		setClickableState(false);
		// The null argument is the one-time code; a required code is handed off through
		// onOTPNeeded to the delegate instead.
		LoginTask loginTask = new LoginTask(username, password, null, new LoginTask.Callback() {
			@Override
			public void onLogin(boolean success) {
				Log.d(TAG, "onLogin: " + success);
				// Clearing the flag and unlocking controls come first so both outcomes leave the
				// form usable; the progress bar is hidden only on a failed attempt.
				mWaitingForResult = false;
				setClickableState(true);
				if (success) {
					// This is the name LoginTask stored from the server's customer record, not the
					// typed name.
					String realUsername = SettingManager.getInstance().getUsername();

					String method = "Username";
					if (cleanNumber != null) {
						method = "Phone";
					}
					Answers.getInstance().logLogin(new LoginEvent()
							.putMethod(method)
							.putSuccess(true)
							.putCustomAttribute("Username", realUsername));

					String verificationId = OnboardingStateManager.getNumLoginVerificationId();
					if (!StringUtil.isEmpty(verificationId) && getArguments() != null && !StringUtil.isEmpty(getArguments().getString(USERNAME))) {
					}

					delegate.onLogin();
				}
				else {
					// The callback can arrive after the fragment is detached or its activity is
					// finishing; then the dialog and animations are skipped.
					if (getActivity() != null && isAdded() && !getActivity().isFinishing()) {
						usernameField.startAnimation(shakeAnimation);
						passwordField.startAnimation(shakeAnimation);

						OnboardingUtils.showDialog(getActivity(), R.string.login_invalid);
						setProgressbar(false);

						// After a phone attempt the field shows the normalized number with its +
						// prefix instead of what was typed.
						if (cleanNumber != null) {
							usernameField.setText(cleanNumber);
						}
					}
				}
			}

			@Override
			public void onOTPNeeded() {
				delegate.showOTPValidation(username, password);
			}
		});
		loginTask.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		KeyboardHelper.hideKeyboard(getActivity());
		// onStart adds it again.
		mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	/**
	 * Turning off touch focus keeps the fields from being tapped into for editing while a request
	 * runs.
	 */
	private void setClickableState(boolean clickable) {
		loginButton.setClickable(clickable);
		usernameField.setFocusableInTouchMode(clickable);
		passwordField.setFocusableInTouchMode(clickable);
	}

	@OnClick(R.id.forgot_password_wrapper)
	void resetPassword() {
		ForgotPasswordDialog.newInstance().show(getActivity().getSupportFragmentManager(), "FORGOT_PASSWORD");
	}

	/**
	 * Crossfades: the progress bar fades in while the inputs and button fade out, over 200 ms when
	 * showing and 100 ms when hiding.
	 */
	private void setProgressbar(boolean show) {
		if (progressBar != null) {
			progressBar.animate().alpha(show ? 1 : 0).setDuration(show ? 200L : 100L).start();
		}

		float alpha = show ? 0 : 1;
		int duration = show ? 200 : 100;
		if (usernameField != null) {
			usernameField.animate().alpha(alpha).setDuration(duration).start();
		}

		if (passwordField != null) {
			passwordField.animate().alpha(alpha).setDuration(duration).start();
		}

		if (loginButton != null) {
			loginButton.animate().alpha(alpha).setDuration(duration).start();
		}
	}

	/**
	 * Fades only the progress bar, over 200 ms, leaving the inputs and button as they are.
	 */
	private void hideProgressBar() {
		if (progressBar != null) {
			progressBar.animate().alpha(0).setDuration(200L).start();
		}
	}

	@Override
	public void onGlobalLayout() {
		if (mRootView == null) {
			Log.w(TAG, "onGlobalLayout: rootView is null. ");
			return;
		}

		// The visible frame excludes what the keyboard covers, so the gap between its bottom and
		// the full root height is taken as the keyboard height.
		Rect r = new Rect();
		mRootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = mRootView.getRootView().getHeight();

		int keypadHeight = screenHeight - r.bottom;

		// Heights of 0 or 1 px are ignored, so the last real keyboard height survives a close and
		// is ready for the next addScroll.
		if (keypadHeight > 1) {
			heightOfKeyBoard = keypadHeight;
		}

		// Only the first layout pass records this height, and removeScroll restores this value
		// every time.
		if (!heightOfRootInit) {
			heightOfRootInit = true;
			heightOfRoot = scrollView.getChildAt(0).getHeight();
			Log.d(TAG, "onGlobalLayout: " + heightOfRoot);
		}

		// The keyboard counts as visible when it covers more than 15% of the screen
		if (keypadHeight > screenHeight * 0.15) {
			// With a 1920 px screen the threshold is 288 px, so an 800 px keyboard enables
			// scrolling while a 100 px gap does not.
			addScroll();
		}

		else {
			removeScroll();
		}
	}

	private void addScroll() {
		// Guarded by scrollAdded so repeated layout passes with the keyboard open grow the wrapper
		// only once; resetting scrollRemoved lets the next close undo it.
		if (!scrollAdded) {
			scrollAdded = true;
			scrollRemoved = false;

			LinearLayout wrapper = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
			// The wrapper grows by the keyboard height so the inputs can scroll above it. A 1000
			// px wrapper with an 820 px keyboard becomes 1820.
			params.height = wrapper.getHeight() + heightOfKeyBoard;
			wrapper.setLayoutParams(params);

			replaceBottomView();
		}
	}

	private void removeScroll() {
		// Mirrors addScroll; it also runs on the first pass without a keyboard, setting the
		// wrapper to the recorded height.
		if (!scrollRemoved) {
			scrollRemoved = true;
			scrollAdded = false;

			LinearLayout wrapper = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
			params.height = heightOfRoot;
			wrapper.setLayoutParams(params);

			replaceBottomViewBackToDefault();
		}
	}

	/**
	 * Moves the bottom view from its current parent to the end of the input wrapper so it scrolls
	 * with the inputs, with equal margins on all sides.
	 */
	private void replaceBottomView() {
		LinearLayout bottomView = (LinearLayout) mRootView.findViewById(R.id.bottomView);
		LinearLayout wrapper = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);

		ViewGroup parent = (ViewGroup) bottomView.getParent();
		parent.removeView(bottomView);
		wrapper.addView(bottomView);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
		int margin = (int) getResources().getDimension(R.dimen.onboarding_margin_btn);
		params.setMargins(margin, margin, margin, margin);
		bottomView.setLayoutParams(params);
	}

	private void replaceBottomViewBackToDefault() {
		LinearLayout bottomView = (LinearLayout) mRootView.findViewById(R.id.bottomView);
		// A bottom view already in a FrameLayout was never moved, as on a first layout without a
		// keyboard, so there is nothing to undo.
		boolean hasDefaultParent = bottomView.getParent() instanceof FrameLayout;

		if (hasDefaultParent) {
			return;
		}

		LinearLayout wrapper = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
		FrameLayout framelayout = (FrameLayout) mRootView.findViewById(R.id.frameLayout);

		wrapper.removeView(bottomView);
		framelayout.addView(bottomView);

		// Back in the frame it is pinned to the bottom, with no top margin.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
		int margin = (int) getResources().getDimension(R.dimen.onboarding_margin_btn);
		params.setMargins(margin, 0, margin, margin);
		params.gravity = Gravity.BOTTOM;
		bottomView.setLayoutParams(params);
	}
}
