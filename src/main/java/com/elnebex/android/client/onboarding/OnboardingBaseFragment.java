package com.elnebex.android.client.onboarding;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * An onboarding screen. Its activity is its delegate.
 */
public abstract class OnboardingBaseFragment extends Fragment {

    protected OnboardingDelegate delegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        delegate = (OnboardingDelegate) context;
    }
}
