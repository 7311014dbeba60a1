/*
 * Covers the Replies screen reached from a message row's reply button. Robolectric only records
 * the intent MainActivity sends, so the test starts Replies with it by hand. A posted reply is
 * expected under a root node named by the message's key, not under messages. The second test
 * builds the intent itself with key, name and text extras, which is enough for Replies to open
 * with no replies stored.
 */
package com.google.firebase.codelab.friendlychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;

import java.util.Map;

public class RepliesTest extends ChatTest {

    @Test
    public void replyButtonOpensRepliesThatPostAReply() {
        DatabaseReference message = addMessage("question?", 120000);
        MainActivity chat = startChat();
        row(chat, R.id.messageRecyclerView, 0).findViewById(R.id.replyButton).performClick();
        Replies replies = start(Replies.class, shadowOf(chat).getNextStartedActivity()).get();
        assertEquals(replies.getString(R.string.replies_to) + "Ann", replies.getSupportActionBar().getTitle());
        assertEquals("question?", text(replies.getWindow().getDecorView(), R.id.messageTextView));

        EditText field = (EditText) replies.findViewById(R.id.messageEditTextRep);
        field.setText(" answer\n\n\nhere ");
        replies.findViewById(R.id.sendButtonRep).performClick();
        idle();
        // posted holds only this reply, keyed by its push key, which the reply also stores as key.
        Map<?, ?> posted = (Map<?, ?>) read(message.getKey());
        assertEquals(1, posted.size());
        Map.Entry<?, ?> reply = posted.entrySet().iterator().next();
        assertEquals("answer\nhere", ((Map<?, ?>) reply.getValue()).get("text"));
        assertEquals(reply.getKey(), ((Map<?, ?>) reply.getValue()).get("key"));
        assertEquals("answer\nhere", text(row(replies, R.id.messageRecyclerViewRep, 0), R.id.messageTextViewRep));
        assertEquals("", field.getText().toString());
        assertFalse(replies.findViewById(R.id.sendButtonRep).isEnabled());
        assertEquals(View.INVISIBLE, replies.findViewById(R.id.noReplies).getVisibility());

        // The home (up) item is expected to finish Replies.
        shadowOf(replies).clickMenuItem(android.R.id.home);
        assertTrue(replies.isFinishing());

        // The adapter is kept before destroy. A reply written afterwards must leave the count at
        // 1, so the replies listener ends with the activity.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) replies.findViewById(R.id.messageRecyclerViewRep)).getAdapter();
        destroy(replies);
        mRoot.child(message.getKey()).push().setValue(new FriendlyMessage("late", "Bo", null, "k"));
        idle();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void messageWithoutRepliesSaysSo() {
        Intent intent = new Intent().putExtra("key", "quiet").putExtra("name", "Ann").putExtra("text", "hi");
        Replies replies = start(Replies.class, intent).get();
        assertEquals(View.VISIBLE, replies.findViewById(R.id.noReplies).getVisibility());
        assertEquals(View.INVISIBLE, replies.findViewById(R.id.progressBarReplies).getVisibility());
    }
}
