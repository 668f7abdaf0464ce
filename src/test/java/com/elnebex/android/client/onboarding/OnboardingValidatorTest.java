/*
 * Unit tests of the static phone and username checks, with accepted and rejected examples for each
 * rule.
 */
package com.elnebex.android.client.onboarding;

import com.elnebex.android.client.onboarding.util.OnboardingValidator;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OnboardingValidatorTest {

    @Test
    public void aPhoneNumberIsEightToFifteenDigitsWithAnOptionalPlus() {
        // Both the + form and the 00 form of the same number pass.
        assertTrue(OnboardingValidator.validatePhone("+4791234567"));
        assertTrue(OnboardingValidator.validatePhone("004791234567"));
        // Seven digits are one short of the minimum, and "anna2000" fails for its letters.
        assertFalse(OnboardingValidator.validatePhone("1234567"));
        assertFalse(OnboardingValidator.validatePhone("anna2000"));
    }

    @Test
    public void usernamesAreFourToThirtyTwoWordCharacters() {
        // Underscore and hyphen are accepted, "ann" is one character too short, and "!" is
        // refused.
        assertTrue(OnboardingValidator.validateUsername("anna_b-1"));
        assertFalse(OnboardingValidator.validateUsername("ann"));
        assertFalse(OnboardingValidator.validateUsername("anna!"));
    }
}
