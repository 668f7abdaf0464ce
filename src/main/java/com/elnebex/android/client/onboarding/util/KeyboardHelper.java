package com.elnebex.android.client.onboarding.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elnebex.android.client.R;

/**
 * Helper class with static methods for hide,show,close, open keyboard, and helper methods for
 * adding and removing the scroll to Views
 */

public class KeyboardHelper {

    /**
     * Hide keyboard
     * @param activity Activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // With nothing focused, a new View stands in so the call always has a view to take a token
        // from.
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = new View(activity);
        }

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Show keyboard
     * @param activity Activity
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.showSoftInput(view, 0);
    }

    /**
     * Open keyboard
     * @param editText EditText to pass focus to
     * @param context Context
     */
    public static void openKeyboard(EditText editText, Context context) {
        // A null EditText is allowed; the keyboard is then toggled without moving focus. Because
        // this toggles, calling it while the keyboard is already shown hides it.
        if (editText != null) {
            editText.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Close keyboard
     * @param editText EditText with focus
     */
    public static void closeKeyboard(EditText editText) {
        // editText must not be null; its own context and window token are used.
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Add scroll
     * @param context Context
     * @param root ScrollView to add scroll to
     * @param heightOfKeyBoard Height of keyboard
     */
    public static void addScroll(Context context, ScrollView root, int heightOfKeyBoard) {

        // Requires a LinearLayout with id inputWrapper whose params are FrameLayout.LayoutParams.
        // The height grows by the keyboard height on each call, e.g. 800 + 600 = 1400. Calling
        // twice adds it again.
        LinearLayout inputWrapper = (LinearLayout) root.findViewById(R.id.inputWrapper);
        FrameLayout.LayoutParams inputLayoutParam = (FrameLayout.LayoutParams) inputWrapper.getLayoutParams();
        inputLayoutParam.height = inputWrapper.getHeight() + heightOfKeyBoard;
        inputWrapper.setLayoutParams(inputLayoutParam);

        replaceBottomView(root, context.getResources());
    }


    /**
     * Remove scroll
     * @param context Context
     * @param root ScrollView to remove scroll from
     * @param heightOfRoot Height of root
     */
    public static void removeScroll(Context context, ScrollView root, int heightOfRoot) {
        LinearLayout inputWrapper = (LinearLayout) root.findViewById(R.id.inputWrapper);
        FrameLayout.LayoutParams inputLayoutParam = (FrameLayout.LayoutParams) inputWrapper.getLayoutParams();
        // Sets an absolute height rather than undoing the added amount. The caller must pass the
        // height to restore.
        inputLayoutParam.height = heightOfRoot;
        inputWrapper.setLayoutParams(inputLayoutParam);

        replaceBottomViewBackToDefault(root, context.getResources());
    }

    /**
     * Move bottom view into the input wrapper
     * @param root ScrollView
     * @param res Resources
     */
    private static void replaceBottomView(ScrollView root, Resources res) {

        // Moves bottomView from its current parent into inputWrapper and gives it equal margins on
        // all sides.
        LinearLayout bottomView = (LinearLayout) root.findViewById(R.id.bottomView);
        LinearLayout bottomContainer = (LinearLayout) root.findViewById(R.id.inputWrapper);

        ViewGroup parent = (ViewGroup) bottomView.getParent();
        parent.removeView(bottomView);
        bottomContainer.addView(bottomView);

        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
        int margin = (int)res.getDimension(R.dimen.onboarding_margin_btn);
        layoutParam.setMargins(margin,margin,margin,margin);
        bottomView.setLayoutParams(layoutParam);
    }

    /**
     * Move bottom view back to default
     * @param root ScrollView
     * @param res Resources
     */
    private static void replaceBottomViewBackToDefault(ScrollView root, Resources res) {

        LinearLayout bottomView = (LinearLayout) root.findViewById(R.id.bottomView);

        // Skips the move when bottomView already sits under a FrameLayout, so repeated
        // removeScroll calls are harmless.
        if (!(bottomView.getParent() instanceof FrameLayout)) {
            LinearLayout bottomContainer = (LinearLayout) root.findViewById(R.id.inputWrapper);
            FrameLayout parent = (FrameLayout) root.findViewById(R.id.frameLayout);
            bottomContainer.removeView(bottomView);
            parent.addView(bottomView);
            FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
            int margin = (int) res.getDimension(R.dimen.onboarding_margin_btn);
            // Zero top margin plus BOTTOM gravity pins the view to the bottom edge of frameLayout.
            layoutParam.setMargins(margin, 0, margin, margin);
            layoutParam.gravity = Gravity.BOTTOM;
            bottomView.setLayoutParams(layoutParam);
        }
    }
}
