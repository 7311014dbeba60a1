/*
 * Follows the user through the hand-overs between MainActivity and SignInActivity. Robolectric
 * only records the intents an activity sends, so each test starts the recorded intent itself to
 * take the next step. The next helper checks both halves of a hand-over: the expected class was
 * asked for, and the sender is finishing.
 */
package com.google.firebase.codelab.friendlychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends ChatTest {

    private static Intent next(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Compared by class name, because the recorded intent only names its component.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next;
    }

    @Test
    public void startWithNobodySignedInOpensSignInAndFinishes() {
        next(start(MainActivity.class, null).get(), SignInActivity.class);
    }

    @Test
    public void signingInOpensTheChatAsAnonymous() {
        Intent signIn = next(start(MainActivity.class, null).get(), SignInActivity.class);
        SignInActivity signInActivity = start(SignInActivity.class, signIn).get();
        signInActivity.findViewById(R.id.sign_in_button).performClick();
        // The chat opens from SignInActivity's own intent, after the button began the anonymous
        // sign-in.
        MainActivity chat = start(MainActivity.class, next(signInActivity, MainActivity.class)).get();

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("hello");
        chat.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals("Anonymous", text(row(chat, R.id.messageRecyclerView, 0), R.id.messengerTextView));
        ImageView avatar = (ImageView) row(chat, R.id.messageRecyclerView, 0).findViewById(R.id.messengerImageView);
        // The avatar on the anonymous post is expected to come from the ab drawable.
        assertEquals(R.drawable.ab, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signOutFromTheMenuReturnsToSignIn() {
        MainActivity chat = startChat();
        shadowOf(chat).clickMenuItem(R.id.sign_out_menu);
        // Sign-out from the menu must clear the Firebase user before handing back to sign-in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(chat, SignInActivity.class);
    }

    @Test
    public void playServicesFailureShowsAToast() {
        startChat().onConnectionFailed(new ConnectionResult(8));
        assertEquals("Google Play Services error.", ShadowToast.getTextOfLatestToast());
    }
}
