/*
 * Checks the order of registration checks. Each call to next reads the current method and then
 * advances, so calls made one after another walk the step letters one by one. The first test uses
 * the shipped steps and the second uses steps set through the provisioning preferences. Each test
 * starts from a fresh Robolectric application, so both walks begin at the first letter.
 */
package com.galrara.utils;

import android.content.Context;

import com.galrara.utils.RegistrationHelper.RegistrationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Which check registration asks for at each attempt (registration_process_steps). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private RegistrationMethod next() {
        RegistrationMethod method = RegistrationHelper.getRegistrationMethod(context);
        // The advance comes after the read, so the first call returns the first step rather than
        // the second.
        RegistrationHelper.advanceRegistrationMethod(context);
        return method;
    }

    @Test
    public void stepsAdvanceOneLetterAnAttemptAndWrap() {
        // the shipped steps, SCD
        assertEquals(RegistrationMethod.SMS, next());
        assertEquals(RegistrationMethod.REVERSE_CLI, next());
        assertEquals(RegistrationMethod.DIGITS, next());
        // After three attempts the walk wraps around: S maps to SMS, C to REVERSE_CLI and D to
        // DIGITS, and the fourth attempt is SMS again.
        assertEquals(RegistrationMethod.SMS, next());
    }

    @Test
    public void provisionedStepsOverrideTheShippedOnes() {
        // The provisioned string replaces the shipped "SCD" entirely, so the walk starts at its
        // own first letter, C.
        context.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE).edit()
                .putString("registration_process_steps", "CX").commit();
        assertEquals(RegistrationMethod.REVERSE_CLI, next());
        // a letter the app doesn't know
        assertEquals(RegistrationMethod.UNKNOWN, next());
    }
}
