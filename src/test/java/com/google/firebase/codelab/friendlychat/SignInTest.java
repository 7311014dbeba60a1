package com.google.firebase.codelab.friendlychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class SignInTest extends ChatTest {

    @Test
    public void startWithNobodySignedInOpensSignInAndFinishes() {
        MainActivity activity = start(MainActivity.class, null).get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
