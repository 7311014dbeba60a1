/*
 * Drives the chat screen through the ChatTest helpers. Each test seeds the database, opens
 * MainActivity signed in, acts through its views or by writing data directly, runs the looper, and
 * asserts on both the stored data and the views. Several tests then destroy the activity and write
 * again, so an unchanged view or adapter shows that the activity's listeners were removed.
 * Time-based rules are tested by advancing the looper's clock rather than by waiting.
 */
package com.google.firebase.codelab.friendlychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class MainActivityTest extends ChatTest {

    private static void type(MainActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
    }

    private static String hint(MainActivity chat) {
        return ((TextInputLayout) chat.findViewById(R.id.inputLayout)).getHint().toString();
    }

    private static View send(MainActivity chat) {
        return chat.findViewById(R.id.sendButton);
    }

    /**
     * Advances the paused main looper's clock and runs everything due by then, so minute-long
     * waits take no real time.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void listShowsEveryMessageLive() {
        // Push keys sort by creation, so row 0 is the first message added here.
        addMessage("see www.example.com", 120000);
        DatabaseReference second = addMessage("second", 90000);
        MainActivity chat = startChat();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messageRecyclerView);

        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(chat, R.id.messageRecyclerView, 0);
        assertEquals("see www.example.com", text(first, R.id.messageTextView));
        assertEquals(1, ((TextView) first.findViewById(R.id.messageTextView)).getUrls().length);
        assertEquals("Ann", text(first, R.id.messengerTextView));

        second.child("text").setValue("edited");
        idle();
        assertEquals("edited", text(row(chat, R.id.messageRecyclerView, 1), R.id.messageTextView));
        second.removeValue();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // The adapter is kept before destroy. Its count staying at 1 after a new post shows that
        // it stopped following the database.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        destroy(chat);
        addMessage("after", 0);
        idle();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void postWritesTheMessageAndWaits() {
        MainActivity chat = startChat();
        // Expected to be trimmed at both ends with the blank lines collapsed, giving hi\nyo.
        type(chat, "  hi\n\n\nyo  ");
        assertTrue(send(chat).isEnabled());
        long before = System.currentTimeMillis();
        send(chat).performClick();
        idle();

        Map<?, ?> messages = (Map<?, ?>) read("messages");
        assertEquals(1, messages.size());
        String key = (String) messages.keySet().iterator().next();
        Map<?, ?> message = (Map<?, ?>) messages.get(key);
        assertEquals("hi\nyo", message.get("text"));
        assertEquals("Anonymous", message.get("name"));
        assertEquals(key, message.get("key"));
        assertEquals(true, message.get("fromDB"));
        assertTrue((Long) message.get("realCreationDate") >= before);
        assertEquals("", ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        // Right after posting, the new post starts its own hold: the hint reads wait and send is
        // disabled.
        assertEquals(chat.getString(R.string.wait), hint(chat));
        assertFalse(send(chat).isEnabled());
        assertEquals("hi\nyo", text(row(chat, R.id.messageRecyclerView, 0), R.id.messageTextView));
    }

    @Test
    public void sendNeedsNonBlankTextOfAtMost150Characters() {
        MainActivity chat = startChat();
        // 150 NUL characters are turned into 'a's, so the limit is tested at 150 and at 151.
        String text150 = new String(new char[150]).replace('\0', 'a');
        type(chat, "   ");
        assertFalse(send(chat).isEnabled());
        type(chat, text150);
        assertTrue(send(chat).isEnabled());
        type(chat, text150 + "a");
        assertFalse(send(chat).isEnabled());
    }

    @Test
    public void newestMessageHoldsPostsForItsMinute() {
        addMessage("older", 120000);
        addMessage("fresh", 10000);
        MainActivity chat = startChat();
        type(chat, "next");
        assertFalse(send(chat).isEnabled());
        assertEquals(chat.getString(R.string.wait), hint(chat));

        // The fresh post is 10 s old, so about 50 s of its minute remain: send is still disabled
        // after 45 s and enabled after 51 s in all.
        idleFor(45);
        assertFalse(send(chat).isEnabled());
        idleFor(6);
        assertTrue(send(chat).isEnabled());
        assertEquals(chat.getString(R.string.type_message), hint(chat));
    }

    @Test
    public void offlineDisablesSendAndAdsUntilConnected() {
        MainActivity chat = startChat();
        // Setting .info/connected to false is how the test takes the chat offline.
        mRoot.child(".info/connected").setValue(false);
        idle();
        type(chat, "hello");
        assertEquals(chat.getString(R.string.connecting), hint(chat));
        assertFalse(send(chat).isEnabled());
        assertFalse(chat.findViewById(R.id.watchAdButton).isEnabled());

        mRoot.child(".info/connected").setValue(true);
        idle();
        assertTrue(chat.findViewById(R.id.watchAdButton).isEnabled());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.progressBar).getVisibility());

        // After destroy, going offline leaves the ad button enabled, showing that the connection
        // listener went with the activity.
        destroy(chat);
        mRoot.child(".info/connected").setValue(false);
        idle();
        assertTrue(chat.findViewById(R.id.watchAdButton).isEnabled());
    }

    @Test
    public void heartAddsAndRemovesTheUser() {
        DatabaseReference message = addMessage("love", 120000);
        // Another user's heart makes the count start at 1, so the click can be seen to add to the
        // list rather than replace it.
        message.child("hearts").push().setValue("someone");
        MainActivity chat = startChat();
        String hearts = "messages/" + message.getKey() + "/hearts";
        assertEquals("1", text(row(chat, R.id.messageRecyclerView, 0), R.id.heartCount));

        row(chat, R.id.messageRecyclerView, 0).findViewById(R.id.heartButton).performClick();
        idle();
        assertEquals(2, ((Map<?, ?>) read(hearts)).size());
        // Looked up again after idle, because the changed hearts may rebind the row with a
        // different view.
        View row = row(chat, R.id.messageRecyclerView, 0);
        assertEquals("2", text(row, R.id.heartCount));
        assertTrue(((ShineButton) row.findViewById(R.id.heartButton)).isChecked());

        // A second click removes only this user's entry, leaving the other user's heart.
        row.findViewById(R.id.heartButton).performClick();
        idle();
        assertEquals(1, ((Map<?, ?>) read(hearts)).size());
        assertEquals("1", text(row(chat, R.id.messageRecyclerView, 0), R.id.heartCount));
    }

    @Test
    public void seenByAndNotifiedCountOtherUsers() {
        mRoot.child("receivedBy").push().setValue("one");
        addMessage("news", 120000).child("notify").setValue(1);
        MainActivity chat = startChat();
        // Opening the chat adds one seenBy entry, yet the seen text stays empty. Later, three
        // entries read seen by 2, so the user's own entry is expected not to count.
        assertEquals(1, ((Map<?, ?>) read("seenBy")).size());
        View row = row(chat, R.id.messageRecyclerView, 0);
        assertEquals("", text(row, R.id.seenTextView));
        assertEquals(" ~ 5 notified", text(row, R.id.receivedTextView));

        // This makes seven receivedBy entries in all. The row shows 10 notified where one entry
        // showed 5, and it updates in place without a rebind.
        for (int i = 0; i < 6; i++) {
            mRoot.child("receivedBy").push().setValue("user" + i);
        }
        mRoot.child("seenBy").push().setValue("a");
        mRoot.child("seenBy").push().setValue("b");
        idle();
        assertEquals(chat.getString(R.string.seen_by) + " 2", text(row, R.id.seenTextView));
        assertEquals(" ~ 10 notified", text(row, R.id.receivedTextView));

        ((RecyclerView) chat.findViewById(R.id.messageRecyclerView)).getAdapter().notifyDataSetChanged();
        idle();
        // After the rebind above, one new receivedBy entry must change the text exactly once, so
        // rebinding is expected not to leave a second listener on the row.
        final int[] shown = new int[1];
        ((TextView) row.findViewById(R.id.receivedTextView)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown[0]++;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mRoot.child("receivedBy").push().setValue("user6");
        idle();
        assertEquals(1, shown[0]);

        // A seenBy entry written after destroy must not change the text, so that listener ends
        // with the activity.
        destroy(chat);
        mRoot.child("seenBy").push().setValue("c");
        idle();
        assertEquals(chat.getString(R.string.seen_by) + " 2", text(row, R.id.seenTextView));
    }

    @Test
    public void nineRewardsMakeTheNextPostNotify() {
        MainActivity chat = startChat();
        // The rewarded ad reports its callbacks on the main looper, so idle runs after every click
        // for each reward to be counted.
        for (int i = 0; i < 9; i++) {
            chat.findViewById(R.id.watchAdButton).performClick();
            idle();
        }
        assertEquals("+1", ShadowToast.getTextOfLatestToast());
        assertEquals(chat.getString(R.string.watch_ads) + " (9/9)", text(chat.getWindow().getDecorView(), R.id.watchAdText));
        assertEquals(chat.getString(R.string.post_notify), ((TextView) send(chat)).getText().toString());

        // At 9/9 the send button reads post_notify. The next post stores notify 1 and the label
        // returns to post, so the rewards are spent on one post.
        type(chat, "big news");
        send(chat).performClick();
        idle();
        Map<?, ?> messages = (Map<?, ?>) read("messages");
        assertEquals(1L, ((Map<?, ?>) messages.values().iterator().next()).get("notify"));
        assertEquals(chat.getString(R.string.post), ((TextView) send(chat)).getText().toString());
    }

    private static MaterialShowcaseView overlay(MainActivity chat) {
        ViewGroup decor = (ViewGroup) chat.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        // The overlay is expected to be the last child added to the decor view; anything else
        // there gives null.
        return top instanceof MaterialShowcaseView ? (MaterialShowcaseView) top : null;
    }

    private static String dismissOverlay(MainActivity chat) {
        // One second of looper time runs first, so an overlay shown after a delay is in place.
        idleFor(1);
        MaterialShowcaseView overlay = overlay(chat);
        // The title is read as the first child of the overlay's first child, which depends on the
        // library's layout.
        String title = ((TextView) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0)).getText().toString();
        // A lone ACTION_UP is what the test sends to dismiss the overlay and move the sequence on.
        overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return title;
    }

    @Test
    public void tutorialShowsOnceByItselfAndAgainFromHelp() {
        addMessage("famous", 120000);
        MainActivity chat = startChat();
        assertEquals(chat.getString(R.string.minute_of_fame), dismissOverlay(chat));
        assertEquals(chat.getString(R.string.send_notifications), dismissOverlay(chat));
        assertEquals(chat.getString(R.string.it_is_famous), dismissOverlay(chat));
        idleFor(1);
        assertNull(overlay(chat));

        // A second chat shows no overlay by itself, so the tutorial is expected to be remembered
        // as seen; only the help menu item starts it again.
        MainActivity again = startChat();
        idleFor(1);
        assertNull(overlay(again));
        // The menu is filled through onCreateOptionsMenu, so the help item can be run by id
        // without an action bar.
        MenuBuilder menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.help_menu, 0);
        assertEquals(again.getString(R.string.minute_of_fame), dismissOverlay(again));
    }

    @Test
    public void draftIsKeptAndTopicSubscribed() {
        MainActivity chat = startChat();
        type(chat, "draft ");
        // onPause is called directly and is expected to save the draft. The next startChat opens a
        // new activity that restores it trimmed, with the cursor at its end (5).
        chat.onPause();
        EditText field = (EditText) startChat().findViewById(R.id.messageEditText);
        assertEquals("draft", field.getText().toString());
        assertEquals(5, field.getSelectionStart());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Post_Notification"));
    }
}
