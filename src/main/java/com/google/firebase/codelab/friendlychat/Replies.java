/*
 * Shows one chat message passed in through intent extras, together with the replies stored under
 * that message's key in Firebase Realtime Database, and lets the user post a new reply. The header
 * views are filled from the extras. A FirebaseRecyclerAdapter on the database child named by the
 * "key" extra fills the list and scrolls to newly inserted rows. A one-time read of the database
 * root decides whether to show the no-replies label, and binding any reply hides that label and
 * the spinner. Sending pushes a new key under the same child and writes the reply there.
 */
package com.google.firebase.codelab.friendlychat;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sackcentury.shinebuttonlib.ShineButton;

import de.hdodenhof.circleimageview.CircleImageView;

public class Replies extends AppCompatActivity {

    /**
     * Caches the view lookups of one reply row, so binding does not search the row layout again.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageTextView, messengerTextView, heartCount, timeAgo;

        public CircleImageView messengerImageView;

        public ShineButton heartButton;

        public MessageViewHolder(View v) {
            super(v);

            messageTextView = itemView.findViewById(R.id.messageTextViewRep);
            messengerTextView = itemView.findViewById(R.id.messengerTextViewRep);
            messengerImageView = itemView.findViewById(R.id.messengerImageViewRep);

            heartCount = itemView.findViewById(R.id.heartCountRep);

            heartButton = itemView.findViewById(R.id.heartButtonRep);

            timeAgo = itemView.findViewById(R.id.timeAgo);

        }

    }

    private RecyclerView mMessageRecyclerView;

    private EditText mMessageEditTextRep;

    private LinearLayoutManager mLinearLayoutManager;

    private Button mSendButtonRep;

    /**
     * Points at the database root; this message's replies live under child(key).
     */
    private DatabaseReference mFirebaseDatabaseReference;

    /**
     * Created in onCreate and cleaned up in onDestroy.
     */
    private FirebaseRecyclerAdapter<FriendlyMessage, MessageViewHolder> mFirebaseAdapter;

    /**
     * These three views show the parent message from the intent extras, not a reply.
     */
    private TextView messageTextView;

    private TextView messengerTextView;

    private CircleImageView messengerImageView;

    /**
     * Shown when the root has no child for this key, and hidden again once any reply is bound.
     */
    private TextView noReplies;

    private ProgressBar progressBar;

    Integer i = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow, closes the screen the same way Back
        // does.
        onBackPressed();
        finish();
        return true;
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter listening to the replies location once the activity is gone.
        mFirebaseAdapter.cleanup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_replies);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is the replies_to string followed directly by the author name from the "name"
        // extra.
        getSupportActionBar().setTitle(getResources().getString(R.string.replies_to) + getIntent().getStringExtra("name"));

        mMessageRecyclerView = findViewById(R.id.messageRecyclerViewRep);

        mMessageEditTextRep = findViewById(R.id.messageEditTextRep);

        noReplies = findViewById(R.id.noReplies);

        messageTextView = findViewById(R.id.messageTextView);

        messengerTextView = findViewById(R.id.messengerTextView);

        messengerImageView = findViewById(R.id.messengerImageView);

        progressBar = findViewById(R.id.progressBarReplies);

        messageTextView.setText(getIntent().getStringExtra("text"));

        Linkify.addLinks(messageTextView, Linkify.ALL);

        messengerTextView.setText(getIntent().getStringExtra("name"));

        // With no "photo" extra, the bundled ab drawable is shown; otherwise Glide loads the URL
        // into the avatar asynchronously.
        if (getIntent().getStringExtra("photo") == null) {

            messengerImageView.setImageDrawable(ContextCompat.getDrawable(Replies.this, R.drawable.ab));

        } else {

            Glide.with(Replies.this)
                    .load(getIntent().getStringExtra("photo"))
                    .into(messengerImageView);

        }

        mMessageEditTextRep.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // Send is enabled only for text that is not blank after trimming and is at most
                // 150 characters before trimming. For example, "  hi  " (6 chars) enables it,
                // while three spaces or 151 characters disable it.
                if (charSequence.toString().trim().length() > 0 && charSequence.toString().length() <= 150) {

                    mSendButtonRep.setEnabled(true);

                } else {

                    mSendButtonRep.setEnabled(false);

                }

            }

            @Override
            public void afterTextChanged(Editable editable) { }

        });

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // Reads the root once to learn whether any replies exist for this key. If none do, no row
        // will ever be bound to hide the spinner, so it is hidden here and the empty label is
        // shown.
        mFirebaseDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!dataSnapshot.hasChild(getIntent().getStringExtra("key"))) {

                    progressBar.setVisibility(ProgressBar.INVISIBLE);

                    noReplies.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // A cancelled read hides the spinner and shows the database error text as a toast.
                progressBar.setVisibility(ProgressBar.INVISIBLE);

                Toast.makeText(Replies.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();

            }

        });

        mLinearLayoutManager = new LinearLayoutManager(this);

        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Each child under the "key" location becomes one row, deserialised into FriendlyMessage
        // and laid out with replies_message.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<FriendlyMessage, MessageViewHolder>(

                FriendlyMessage.class,
                R.layout.replies_message,
                MessageViewHolder.class,
                mFirebaseDatabaseReference.child(getIntent().getStringExtra("key"))

        ) {
            @Override
            protected void populateViewHolder(MessageViewHolder viewHolder, FriendlyMessage friendlyMessage, int position) {

                viewHolder.messageTextView.setText(friendlyMessage.getText());

                Linkify.addLinks(viewHolder.messageTextView, Linkify.ALL);

                viewHolder.messengerTextView.setText(friendlyMessage.getName());

                // Any bound row proves replies exist, so the empty label and spinner are hidden.
                noReplies.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(ProgressBar.INVISIBLE);

                if (friendlyMessage.getPhotoUrl() == null) {

                    viewHolder.messengerImageView.setImageDrawable(ContextCompat.getDrawable(Replies.this, R.drawable.ab));

                } else {

                    Glide.with(Replies.this)
                            .load(friendlyMessage.getPhotoUrl())
                            .into(viewHolder.messengerImageView);

                }

            }

        };

        // Scrolls to the first row of each inserted batch, so new replies come into view,
        // including those from the initial load.
        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {

                super.onItemRangeInserted(positionStart, itemCount);

                mMessageRecyclerView.scrollToPosition(positionStart);

            }

        });

        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);

        mMessageRecyclerView.setAdapter(mFirebaseAdapter);

        mMessageRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // A smaller bottom means the list got shorter, for example when the soft keyboard
                // opens. Scrolling toward the end then keeps the latest replies visible.
                if (bottom < oldBottom) {

                    mMessageRecyclerView.smoothScrollToPosition(mFirebaseAdapter.getItemCount());

                }

            }

        });

        /**
         * Handle when the send button is clicked.
         */
        mSendButtonRep = findViewById(R.id.sendButtonRep);

        mSendButtonRep.setOnClickListener(new View.OnClickListener() {

           @Override
            public void onClick(View view) {

                // push() creates a new unique, time-ordered key on the client, so the reply's id
                // is known before anything is written.
                String replyKey = mFirebaseDatabaseReference.child(getIntent().getStringExtra("key")).push().getKey();

                // The text is trimmed and each run of newlines is collapsed to one, so "a\n\n\nb "
                // becomes "a\nb". The author name and photo are read from static fields of
                // MainActivity.
                FriendlyMessage friendlyMessage = new

                        FriendlyMessage(mMessageEditTextRep.getText().toString().trim().replaceAll("\n+", "\n"),

                        MainActivity.mUsername,

                        MainActivity.mPhotoUrl,

                        replyKey);

                // Writes the reply at key/replyKey, and the adapter's listener then adds it as a
                // new row.
                mFirebaseDatabaseReference.child(getIntent().getStringExtra("key")).child(replyKey).setValue(friendlyMessage);

                // Clearing the text below also fires the watcher, which keeps Send disabled while
                // the input is empty.
                mSendButtonRep.setEnabled(false);

                mMessageEditTextRep.setText("");

                // The 100 ms delay lets the scroll run after the list has had a chance to receive
                // the new row.
                mMessageRecyclerView.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mMessageRecyclerView.smoothScrollToPosition(mFirebaseAdapter.getItemCount());

                    }

                }, 100);

            }

        });

    }

}
