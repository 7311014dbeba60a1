/*
 * Runs the main chat screen. Signed-out users are sent to sign-in; otherwise a live list of the
 * database's messages node is bound into a RecyclerView, and each row shows seen, notified and
 * heart counts. Posting needs a connection, non-blank text of at most 150 characters, and an end
 * to a 60-second countdown measured from the newest message's server creation time, corrected by
 * the server time offset. Database listeners and countdown ticks write the shared fields
 * connectedValue, finished, newOffset, realDate and extractDate, so the send button's state is
 * recomputed by whichever event arrives last. Rewarded ads add credits to a stored counter, and 9
 * credits flag the next post for notification.
 */
package com.google.firebase.codelab.friendlychat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bcgdv.asia.lib.ticktock.TickTockView;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sackcentury.shinebuttonlib.ShineButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Acts as its own listener for Google API connection failures and rewarded video events, so ad
 * callbacks update the same preferences and views that the posting code reads.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, RewardedVideoAdListener  {
    /**
     * Child key under the database root; the adapter reads its children and the send button writes
     * new messages under it.
     */
    public static final String MESSAGES_CHILD = "messages";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    /**
     * Static, so the value outlives this activity instance; each signed-in onCreate overwrites it,
     * and it falls back to "Anonymous" when the display name is null or empty.
     */
    public static String mUsername;
    public static String mPhotoUrl;
    /**
     * Trimmed draft text captured during a row bind, used to decide whether the send button may be
     * enabled once the wait has passed.
     */
    String editTextContent;
    /**
     * Set true while the help-menu post highlight is visible and reset by its dismiss listener.
     */
    boolean shownPostHelp = false;
    /**
     * Set true once the first-launch sequence has highlighted a message row.
     */
    boolean shownPostHelpInit = false;
    /**
     * A list whose children are user IDs; the activity-level listener pushes the current user's ID
     * once, and every row counts the distinct IDs.
     */
    DatabaseReference seenURL = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-app.example/seenBy");
    /**
     * Only read here: each row counts the distinct IDs under it to build its notified label.
     */
    DatabaseReference receivedURL = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-app.example/receivedBy");
    /**
     * System locale language code; it selects which language the notified label is built in.
     */
    String language = Resources.getSystem().getConfiguration().locale.getLanguage();
    /**
     * Counts dismissals in the help-menu sequence; reaching 2 means both items were dismissed, and
     * it is then reset to 0.
     */
    int dismissCount = 0;
    /**
     * Same counter for the first-launch sequence.
     */
    int dismissCountInit = 0;
    /**
     * Static and only ever set to true in this class, so onStart enables the ad button whenever
     * any ad has loaded before, even in an earlier instance.
     */
    private static boolean adLoaded;
    /**
     * Mirrors the latest value of .info/connected and is read by the text watcher, countdown,
     * hearts and ad retry logic.
     */
    boolean connectedValue;
    /**
     * Server time offset in milliseconds; adding it to the local clock gives an estimate of server
     * time, so "now - date + offset" is elapsed server time.
     */
    double newOffset;
    /**
     * Newest realCreationDate seen in any bound row; it only moves forward and restarts the
     * countdown whenever it does.
     */
    Long realDate;
    /**
     * Last date passed to updateDate, which the connectivity listener uses to choose between the
     * wait hint and the type hint.
     */
    Long extractDate;
    /**
     * True once the countdown has reached zero or 60 seconds of server time have passed since the
     * newest message; the text watcher requires it.
     */
    boolean finished;
    /**
     * Whole seconds left in the 60-second wait, rounded from milliseconds.
     */
    long timeToCountDown;
    /**
     * Editor and preferences private to this activity, holding the adsWatched credit counter and
     * the saved draft under "editText".
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    MaterialShowcaseView materialShowcaseView;
    private Button mShowVideoButton;
    private RewardedVideoAd mRewardedVideoAd;
    private ProgressBar adProgress;
    private TextView adText;
    /**
     * Left null if the layout lacks the countdown view, which is why every use checks for null.
     */
    private TickTockView mCountDown = null;
    private LinearLayoutManager mLinearLayoutManager;
    private String mUID;
    private Button mSendButton;
    private TextInputLayout mInputLayout;

    /**
     * Registered in onResume and removed in onPause, so the current user is added to the seen list
     * each time the screen comes to the foreground.
     */
    ValueEventListener valueEventListener;

    /**
     * Overwritten on each row bind; the per-row handle that is later removed lives in the holder,
     * not here.
     */
    ValueEventListener seenValueEventListener;
    ValueEventListener receivedValueEventListener;
    /**
     * Kept so onDestroy can detach the same instances from the .info locations.
     */
    ValueEventListener connectedListener;
    ValueEventListener offsetListener;

    private ProgressBar mProgressBar;
    private RecyclerView mMessageRecyclerView;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseRecyclerAdapter<FriendlyMessage, MessageViewHolder>
            mFirebaseAdapter;
    private GoogleApiClient mGoogleApiClient;
    private EditText mMessageEditText;

    /**
     * Wires views and listeners before the sign-in check, so the connection and offset listeners
     * are registered even when the activity immediately finishes for a signed-out user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Subscribes this device to the topic so it can receive pushed post notifications.
        FirebaseMessaging.getInstance().subscribeToTopic("Post_Notification");

        // The SDK is initialised before the rewarded-ad instance is fetched, and this activity
        // receives all of its callbacks.
        MobileAds.initialize(this, APP_ID);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        mShowVideoButton = findViewById(R.id.watchAdButton);
        mShowVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardedVideo();
            }
        });

        // Initialize ProgressBar and RecyclerView.
        mMessageRecyclerView = findViewById(R.id.messageRecyclerView);

        mCountDown = findViewById(R.id.view_ticktock_countdown);

        mSendButton = findViewById(R.id.sendButton);

        mProgressBar = findViewById(R.id.progressBar);

        mMessageEditText = findViewById(R.id.messageEditText);

        mInputLayout = findViewById(R.id.inputLayout);

        adProgress = findViewById(R.id.adProgress);

        adText = findViewById(R.id.watchAdText);

        // Credits and the draft persist across launches; commit() is used later so reads made
        // right after a write see the new value.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // Example: a stored value of 4 shows the watch-ads label with " (4/9)"; a value of 0
        // leaves the label from the layout.
        int adsWatched = sharedPref.getInt("adsWatched", 0);
        if(adsWatched > 0) {
            adText.setText(getResources().getString(R.string.watch_ads) + " (" + adsWatched + "/9)");
        }

        // With 9 or more credits the next post will notify, so the button label changes to say so.
        if(adsWatched >=9) {
            mSendButton.setText(getResources().getString(R.string.post_notify));
        }

        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The raw length is checked untrimmed, so whitespace counts toward 150; "   "
                // stays disabled because trimming leaves nothing, and 151 characters stay disabled
                // too.
                if (charSequence.toString().trim().length() > 0 && charSequence.toString().length() <=150
                        && connectedValue && finished) {
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        if (mCountDown != null) {
            // getText runs on every tick with the remaining milliseconds; besides returning the
            // label, it drives the send gate and the finished flag.
            mCountDown.setOnTickListener(new TickTockView.OnTickListener() {
                @Override
                public String getText(long timeRemaining) {

                    // At zero, the type hint is restored when connected, and the button is enabled
                    // only if the draft is also non-blank.
                    if (timeRemaining == 0 && mMessageEditText.getText().length() <= 150) {
                        if (connectedValue) {
                            mInputLayout.setHint(getResources().getString(R.string.type_message));
                        }

                        if (connectedValue && !mMessageEditText.getText().toString().trim().equals("")) {
                            mSendButton.setEnabled(true);
                        }
                    }

                    // Any non-zero tick disables sending, so a countdown restarted by a newer
                    // message blocks posting at once.
                    if (timeRemaining == 0) {
                        finished = true;
                    } else {
                        mSendButton.setEnabled(false);
                        finished = false;
                    }

                    // Integer division truncates, so 59,999 ms shows "59s" and 999 ms shows "0s".
                    int seconds = (int) (timeRemaining / 1000);
                    return seconds + "s";
                }
            });
        }

        // .info/connected fires on every connect and disconnect, and also once when the listener
        // is attached.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                String mMessageString = mMessageEditText.getText().toString().trim();
                // The flag is stored first so that the ad load and the hint checks below see the
                // new state.
                updateConnectivity(connected);

                if (connected == true) {
                    // Asks for an ad only while online; loadRewardedVideoAd does nothing if one is
                    // already loaded.
                    loadRewardedVideoAd();
                    if (mRewardedVideoAd.isLoaded()) {
                        mShowVideoButton.setEnabled(true);
                        adProgress.setVisibility(View.INVISIBLE);
                    }

                    // Example: extractDate 1,000,000, now 1,050,000, offset 12,000 gives 62,000
                    // ms, which is at least 60,000, so the wait is over; 40,000 would show the
                    // wait hint instead.
                    if (extractDate != null && (System.currentTimeMillis() - extractDate + newOffset >= 60000)) {
                        if (mMessageEditText.getText().length() <= 150
                                && !mMessageEditText.getText().toString().trim().equals("")) {
                            mSendButton.setEnabled(true);
                        }
                        mInputLayout.setHint(getResources().getString(R.string.type_message));
                    }

                    if (extractDate != null && (System.currentTimeMillis() - extractDate + newOffset < 60000)) {
                        mInputLayout.setHint(getResources().getString(R.string.wait));
                    }

                    // The loading spinner is hidden on the first connected event and never shown
                    // again.
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    // Offline, the ad button is disabled and the spinner reappears until a
                    // connection returns.
                    mShowVideoButton.setEnabled(false);
                    adProgress.setVisibility(View.VISIBLE);
                    mInputLayout.setHint(getResources().getString(R.string.connecting));
                }

                // Only an online user with a non-blank draft keeps whatever send state was set
                // above; any other case forces the button off.
                if (connected == true && !mMessageString.equals("")) {
                    updateConnectivity(true);
                } else {
                    updateConnectivity(connected);
                    mSendButton.setEnabled(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }

        });

        // .info/serverTimeOffset delivers the estimated difference between server and local clocks
        // in milliseconds.
        DatabaseReference offsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        offsetListener = offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double offset = snapshot.getValue(Double.class);
                setOffset(offset);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }

        });

        // Registers the current user in the "seenBy" list once.
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Set<String> set = new HashSet<>();
                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                    set.add(childDataSnapshot.getValue(String.class));
                }

                if (!set.contains(mUID)) {
                    seenURL.push().setValue(mUID);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Initialize Firebase Auth
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // A signed-out user is sent to sign-in; return skips the rest, so mFirebaseAdapter stays
        // null, which onDestroy checks.
        if (mFirebaseUser == null) {
            // Not signed in, launch the Sign In activity
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        } else {
            mUsername = mFirebaseUser.getDisplayName();
            if (mUsername != null && mUsername.isEmpty() || mUsername == null) {
                mUsername = "Anonymous";
            }

            mUID = mFirebaseUser.getUid();

            if (mFirebaseUser.getPhotoUrl() != null) {
                mPhotoUrl = mFirebaseUser.getPhotoUrl().toString();
            }

            // Initialize Google Play Services.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API)
                    .build();

            mLinearLayoutManager = new LinearLayoutManager(this);
            // Stacking from the end keeps the list anchored at the bottom, where the newest
            // messages appear.
            mLinearLayoutManager.setStackFromEnd(true);
            mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
            // New child entries
            mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
            // Maps each child of the messages node to a FriendlyMessage and binds it into a row;
            // the list updates live as children change.
            mFirebaseAdapter = new FirebaseRecyclerAdapter<FriendlyMessage,
                    MessageViewHolder>(
                    FriendlyMessage.class,
                    R.layout.item_message,
                    MessageViewHolder.class,
                    mFirebaseDatabaseReference.child(MESSAGES_CHILD)) {

                @Override
                protected void populateViewHolder(final MessageViewHolder viewHolder,
                                                  final FriendlyMessage friendlyMessage, int position) {

                    viewHolder.messageTextView.setText(friendlyMessage.getText());
                    // Run after setText so URLs, emails and phone numbers in the message become
                    // tappable.
                    Linkify.addLinks(viewHolder.messageTextView, Linkify.ALL);

                    viewHolder.messengerTextView.setText(friendlyMessage.getName());
                    viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The reply screen receives the message key, name, text and photo URL
                            // through extras.
                            Intent intent = new Intent(MainActivity.this, Replies.class);

                            intent.putExtra("key", friendlyMessage.getKey());
                            intent.putExtra("name", friendlyMessage.getName());
                            intent.putExtra("text", friendlyMessage.getText());
                            intent.putExtra("photo", friendlyMessage.getPhotoUrl());

                            startActivity(intent);
                        }
                    });

                    // Without this, a recycled holder would keep old listeners that write counts
                    // into a row now showing a different message.
                    if (viewHolder.seenListener != null) {
                        seenURL.removeEventListener(viewHolder.seenListener);
                        receivedURL.removeEventListener(viewHolder.receivedListener);
                    }

                    seenValueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Only messages with a fromDB value show a seen count; others show
                            // nothing.
                            if (friendlyMessage.getFromDB() != null) {
                                Set<String> set = new HashSet<>();
                                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                    set.add(childDataSnapshot.getValue(String.class));
                                }

                                // Shows distinct IDs minus one: 4 distinct IDs give "seen by 3",
                                // while 1 or 0 IDs show nothing.
                                if (set.size() > 1) {
                                    viewHolder.seenTextView.setText(getResources().getString(R.string.seen_by)
                                            + " " + String.valueOf(set.size() - 1));
                                } else {
                                    viewHolder.seenTextView.setText("");
                                }
                            } else {
                                viewHolder.seenTextView.setText("");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    };

                    // The returned listener is stored in the holder so the next bind or recycle
                    // can remove it.
                    viewHolder.seenListener = seenURL.addValueEventListener(seenValueEventListener);

                    receivedValueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // A notified label appears only on messages that carry both notify and
                            // fromDB values.
                            if (friendlyMessage.getNotify() != null && friendlyMessage.getFromDB() != null) {

                                Set<String> set = new HashSet<>();
                                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                    set.add(childDataSnapshot.getValue(String.class));
                                }

                                // The count is distinct IDs minus one, rounded up to a multiple of
                                // 5, with 0 shown as 5. Examples: 7 IDs give 6, shown as 10; 6 IDs
                                // give 5, shown as 5; 1 ID gives 0, shown as 5.
                                if ("ar".equals(language)) {
                                    if (roundUp(set.size() - 1, 5) != 0) {
                                        viewHolder.receivedTextView.setText(" ~ " + "تم إشعار "
                                                + String.valueOf(roundUp(set.size() - 1, 5)));
                                    } else {
                                        viewHolder.receivedTextView.setText(" ~ " + "تم إشعار 5");
                                    }
                                } else if ("fr".equals(language)) {
                                    if (roundUp(set.size() - 1, 5) != 0) {
                                        viewHolder.receivedTextView.setText(" ~ " + String.valueOf(roundUp(set.size() - 1, 5))
                                                + " notifiés");
                                    } else {
                                        viewHolder.receivedTextView.setText(" ~ 5 notifiés");
                                    }
                                } else {
                                    if (roundUp(set.size() - 1, 5) != 0) {
                                        viewHolder.receivedTextView.setText(" ~ " + String.valueOf(roundUp(set.size() - 1, 5))
                                                + " notified");
                                    } else {
                                        viewHolder.receivedTextView.setText(" ~ 5 notified");
                                    }
                                }
                            } else {
                                viewHolder.receivedTextView.setText("");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    };

                    viewHolder.receivedListener = receivedURL.addValueEventListener(receivedValueEventListener);

                    // Per-message hearts list whose children are user IDs; the reference is
                    // rebuilt from the message key on each bind.
                    final DatabaseReference heartUsers = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-app.example/messages/" + friendlyMessage.getKey() + "/hearts");

                    viewHolder.heartButton.setOnCheckStateChangeListener(new ShineButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(View view, boolean checked) {
                            // Checking pushes this user's ID only when connected; unchecking runs
                            // without any connectivity check.
                            if (checked && connectedValue) {
                                heartUsers.push().setValue(mUID);
                            } else if (!checked) {
                                // Reads the hearts list once and removes every child equal to this
                                // user's ID, so duplicate entries from repeated checks are all
                                // cleared.
                                heartUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        for (DataSnapshot heartSnapshot : dataSnapshot.getChildren()) {
                                            if (heartSnapshot.getValue().equals(mUID)) {
                                                heartSnapshot.getRef().removeValue();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }
                        }
                    });

                    // A one-time read, so the count reflects the moment of binding and refreshes
                    // only when the row is bound again; it shows distinct IDs, so duplicates count
                    // once.
                    heartUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (friendlyMessage.getFromDB() != null && dataSnapshot.getValue() != null) {

                                Set<String> set = new HashSet<>();
                                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                    set.add(childDataSnapshot.getValue(String.class));
                                }

                                viewHolder.heartCount.setText(String.valueOf(set.size()));
                            } else {
                                viewHolder.heartCount.setText("");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                    // Another one-time read that sets the button to match whether this user's ID
                    // is in the hearts list, for messages with fromDB.
                    heartUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            Set<String> set = new HashSet<>();
                            for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                set.add(childDataSnapshot.getValue(String.class));
                            }

                            if (!set.contains(mUID) && friendlyMessage.getFromDB() != null) {
                                viewHolder.heartButton.setChecked(false);
                            }

                            if (set.contains(mUID) && friendlyMessage.getFromDB() != null) {
                                viewHolder.heartButton.setChecked(true);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // The heart button is only visible for messages with a fromDB value; the
                    // others keep its space but hide it.
                    if (friendlyMessage.getFromDB() != null) {
                        viewHolder.heartButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.heartButton.setVisibility(View.INVISIBLE);
                    }

                    // A message without a photo URL gets the bundled drawable, so a recycled row
                    // never keeps the previous sender's image.
                    if (friendlyMessage.getPhotoUrl() == null) {
                        viewHolder.messengerImageView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
                                R.drawable.ab));
                    } else {
                        Glide.with(MainActivity.this)
                                .load(friendlyMessage.getPhotoUrl())
                                .into(viewHolder.messengerImageView);
                    }

                    // Tracks the newest creation date across all binds. Ties also pass, so
                    // rebinding the newest row restarts the countdown from the same date.
                    if (friendlyMessage.getRealCreationDateLong() != null
                            && (realDate == null || friendlyMessage.getRealCreationDateLong() >= realDate)) {
                        realDate = friendlyMessage.getRealCreationDateLong();
                        updateDate(realDate);
                    }

                    // If 60 seconds of server time have passed since the newest message, posting
                    // opens right away instead of waiting for a countdown tick.
                    if (realDate != null && (System.currentTimeMillis() - realDate + newOffset >= 60000) && connectedValue) {
                        mInputLayout.setHint(getResources().getString(R.string.type_message));
                        editTextContent = mMessageEditText.getText().toString().trim();

                        if (editTextContent != null && !editTextContent.equals("")) {
                            mSendButton.setEnabled(true);
                        }

                        finished = true;
                    }
                }

                @Override
                public void onViewRecycled(MessageViewHolder holder) {
                    super.onViewRecycled(holder);
                    if (holder.seenListener != null) {
                        seenURL.removeEventListener(holder.seenListener);
                        receivedURL.removeEventListener(holder.receivedListener);
                    }
                }
            };
            // Scrolls so newly inserted messages come into view.
            mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                    int lastVisiblePosition =
                            mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // If the recycler view is initially being loaded or the
                    // user is at the bottom of the list, scroll to the bottom
                    // of the list to show the newly added message.
                    if (lastVisiblePosition == -1 ||
                            (positionStart >= (friendlyMessageCount - 1) &&
                                    lastVisiblePosition == (positionStart - 1))) {
                        mMessageRecyclerView.scrollToPosition(positionStart);
                    }
                }
            });

            mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
            mMessageRecyclerView.setAdapter(mFirebaseAdapter);

            mSendButton = findViewById(R.id.sendButton);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // push().getKey() makes a unique key locally without writing; the key is also
                    // stored in the message so replies can address it.
                    String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();

                    // Trims and collapses runs of line breaks, so "a\n\n\nb" is posted as "a\nb".
                    FriendlyMessage friendlyMessage = new FriendlyMessage(mMessageEditText.getText().toString()
                            .trim().replaceAll("\n+", "\n"), mUsername, mPhotoUrl, key);

                    Map<String, Object> postValues = friendlyMessage.toMap();
                    // The server replaces this placeholder with its own time on write, which is
                    // why elapsed time is measured against the server clock using the offset.
                    postValues.put("realCreationDate", ServerValue.TIMESTAMP);

                    // Spending credits: 11 stored becomes 2, the button reverts to the plain post
                    // label, and the text shows "(2/9)"; 18 becomes 9 and keeps the notify label.
                    if (sharedPref.getInt("adsWatched", 0) >= 9) {
                        postValues.put("notify", 1);

                        // -9 ;)
                        editor.putInt("adsWatched", sharedPref.getInt("adsWatched", 0) - 9);
                        editor.commit();

                        if (sharedPref.getInt("adsWatched", 0) >= 9) {
                            mSendButton.setText(getResources().getString(R.string.post_notify));
                        } else {
                            mSendButton.setText(getResources().getString(R.string.post));
                        }

                        adText.setText(getResources().getString(R.string.watch_ads)
                                + " (" + sharedPref.getInt("adsWatched", 0) + "/9)");
                    }

                    // A single updateChildren call with a path map writes the whole message,
                    // timestamp and notify flag included, in one operation.
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put("/" + MESSAGES_CHILD + "/" + key, postValues);
                    mFirebaseDatabaseReference.updateChildren(childUpdates);

                    // Sending stays off with the wait hint until this post comes back through the
                    // adapter with its server timestamp and restarts the countdown.
                    mSendButton.setEnabled(false);
                    mMessageEditText.setText("");

                    mInputLayout.setHint(getResources().getString(R.string.wait));

                    mMessageEditText.clearFocus();
                    View myView = getCurrentFocus();
                    if (myView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });

            // Hides the soft keyboard if any view already has focus at startup.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // First-launch tutorial that highlights the countdown and then the ad button.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);

            MaterialShowcaseView.Builder roundBuilder = new MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById(R.id.view_ticktock_countdown))
                    .setDelay(500)
                    .setTitleText(getResources().getString(R.string.minute_of_fame))
                    .setContentText(getResources().getString(R.string.post_can_stay))
                    .setDismissOnTouch(true);
            sequence.addSequenceItem(roundBuilder.build());

            roundBuilder = new MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById(R.id.watchAdButton))
                    .setTitleText(getResources().getString(R.string.send_notifications))
                    .setContentText(getResources().getString(R.string.watch_ad_tutorial))
                    .setDismissOnTouch(true);
            sequence.addSequenceItem(roundBuilder.build());

            // singleUse with this ID makes the library show the sequence only once.
            sequence.singleUse("1");

            sequence.start();

            // After the second dismissal it highlights the text of the first attached message row,
            // if one exists, and then resets the counter.
            sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView myMaterialShowcaseView, int position) {
                    dismissCountInit++;

                    if (dismissCountInit == 2 && mMessageRecyclerView.getChildAt(0) != null) {
                        materialShowcaseView = new MaterialShowcaseView.Builder(MainActivity.this)
                                .setTarget(mMessageRecyclerView.getChildAt(0).findViewById(R.id.messageTextView))
                                .setTitleText(getResources().getString(R.string.it_is_famous))
                                .setContentText(getResources().getString(R.string.post_tutorial))
                                .withRectangleShape()
                                .setDismissOnTouch(true)
                                .show();

                        shownPostHelpInit = true;
                        dismissCountInit = 0;
                    }
                }
            });
        }
    }

    /**
     * Restarts the countdown for the time left after a message's server creation date. Example:
     * data 1,000,000, now 1,020,000, offset 0 gives 40,000 ms left, so 40 seconds. The offset is
     * cast to int before use, and nothing starts when no time is left.
     */
    public void updateDate(Long data) {
        this.extractDate = data;
        this.timeToCountDown = Math.round((60000 - (System.currentTimeMillis() - extractDate + (int) newOffset)) / 1000.00);
        Calendar start = Calendar.getInstance();
        // The start is set one second in the past, while the end is the rounded number of seconds
        // ahead of now.
        start.add(Calendar.SECOND, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.SECOND, (int) timeToCountDown);
        if (mCountDown != null && timeToCountDown > 0) {
            mCountDown.start(start, end);
            mInputLayout.setHintEnabled(true);
            mInputLayout.setHint(getResources().getString(R.string.wait));
        }
    }

    /**
     * Called by the offset listener; every later elapsed-time check uses the new value.
     */
    public void setOffset(double data) {
        this.newOffset = data;
    }

    /**
     * Called by the connectivity listener and read by the send, heart and ad-retry checks.
     */
    public void updateConnectivity(boolean data) {
        this.connectedValue = data;
    }

    /**
     * Rounds up to the next multiple. Examples: (6, 5) gives 10, (10, 5) gives 10, (0, 5) gives 0,
     * and (-1, 5) gives 5 because Java's remainder and division both round toward zero. A multiple
     * of 0 throws ArithmeticException.
     */
    public static int roundUp(int number, int multiple) {
        if ((number % multiple) == 0) {
            return number;
        }
        return ((number / multiple) + 1) * multiple;
    }

    /**
     * Because adLoaded is static, a recreated activity re-enables the ad button if an ad has ever
     * loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (adLoaded) {
            mShowVideoButton = findViewById(R.id.watchAdButton);
            mShowVideoButton.setEnabled(true);
            adProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the seen-list registration while in the background and saves the trimmed draft so
     * onResume can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRewardedVideoAd.pause(this);
        seenURL.removeEventListener(valueEventListener);
        editor.putString("editText", mMessageEditText.getText().toString().trim());
        editor.commit();
    }

    /**
     * Re-attaching the listener runs the seen check again. Restoring the draft fires the text
     * watcher, which recomputes the send button, and the cursor is placed at the end.
     */
    @Override
    public void onResume() {
        super.onResume();
        mRewardedVideoAd.resume(this);
        seenURL.addValueEventListener(valueEventListener);
        mMessageEditText.setText(sharedPref.getString("editText", ""));
        mMessageEditText.setSelection(mMessageEditText.getText().length());
    }

    /**
     * Detaches the .info listeners registered in onCreate; the adapter exists only on the
     * signed-in path, so its cleanup is guarded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").removeEventListener(offsetListener);
        if (mFirebaseAdapter != null) {
            mMessageRecyclerView.setAdapter(null);
            mFirebaseAdapter.cleanup();
        }
    }

    /**
     * Skips the request when an ad is already loaded, so repeated connectivity events do not
     * reload it.
     */
    private void loadRewardedVideoAd() {
        if (!mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.loadAd(AD_UNIT_ID, new AdRequest.Builder().build());
        }
    }

    /**
     * The button is disabled before checking, so double taps cannot show twice; if no ad is loaded
     * it stays disabled until the next load callback.
     */
    private void showRewardedVideo() {
        mShowVideoButton.setEnabled(false);
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
        adProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (connectedValue) {
            loadRewardedVideoAd();
        }
        mShowVideoButton.setEnabled(false);
        adProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        mShowVideoButton.setEnabled(true);
        adProgress.setVisibility(View.INVISIBLE);
        adLoaded = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Toast.makeText(this, "+1", Toast.LENGTH_LONG).show();

        mShowVideoButton.setEnabled(false);
        adProgress.setVisibility(View.VISIBLE);

        // +1 ;)
        editor.putInt("adsWatched", sharedPref.getInt("adsWatched", 0) + 1);
        editor.commit();

        int adsWatched = sharedPref.getInt("adsWatched", 0);
        if(adsWatched >= 9) {
            mSendButton.setText(getResources().getString(R.string.post_notify));
        }

        adText.setText(getResources().getString(R.string.watch_ads) + " (" + adsWatched + "/9)");
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Caches a row's views. seenListener and receivedListener hold the live listeners from the
     * latest bind so they can be removed on rebind or recycle.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageTextView;
        public TextView messengerTextView;
        public CircleImageView messengerImageView;
        public TextView seenTextView;
        public TextView receivedTextView;
        public TextView heartCount;
        public ShineButton heartButton;
        public ImageButton replyButton;
        public TextView replyCount;
        public ValueEventListener seenListener;
        public ValueEventListener receivedListener;

        public MessageViewHolder(View v) {
            super(v);
            messageTextView = itemView.findViewById(R.id.messageTextView);
            messengerTextView = itemView.findViewById(R.id.messengerTextView);
            messengerImageView = itemView.findViewById(R.id.messengerImageView);
            seenTextView = itemView.findViewById(R.id.seenTextView);
            receivedTextView = itemView.findViewById(R.id.receivedTextView);
            heartCount = itemView.findViewById(R.id.heartCount);
            heartButton = itemView.findViewById(R.id.heartButton);
            replyButton = itemView.findViewById(R.id.replyButton);
            replyCount = itemView.findViewById(R.id.replyCount);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.sign_out_menu:
                mFirebaseAuth.signOut();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                startActivity(new Intent(this, SignInActivity.class));
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the same tutorial from the help menu item.
     */
    public void onHelpClick(MenuItem item) {
        showTut();
    }

    /**
     * Replays the tutorial without singleUse or delay, so it shows every time it is called;
     * shownPostHelp stays true only while the final highlight is visible.
     */
    public void showTut() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);

        MaterialShowcaseView.Builder roundBuilder = new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.view_ticktock_countdown))
                .setTitleText(getResources().getString(R.string.minute_of_fame))
                .setContentText(getResources().getString(R.string.post_can_stay))
                .setDismissOnTouch(true);
        sequence.addSequenceItem(roundBuilder.build());

        roundBuilder = new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.watchAdButton))
                .setTitleText(getResources().getString(R.string.send_notifications))
                .setContentText(getResources().getString(R.string.watch_ad_tutorial))
                .setDismissOnTouch(true);
        sequence.addSequenceItem(roundBuilder.build());

        sequence.start();

        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView myMaterialShowcaseView, int position) {
                dismissCount++;

                // Needs an attached message row to target; with none, the counter is not reset, so
                // later dismissals never equal 2 again.
                if (dismissCount == 2 && mMessageRecyclerView.getChildAt(0) != null) {
                    materialShowcaseView = new MaterialShowcaseView.Builder(MainActivity.this)
                            .setTarget(mMessageRecyclerView.getChildAt(0).findViewById(R.id.messageTextView))
                            .setTitleText(getResources().getString(R.string.it_is_famous))
                            .setContentText(getResources().getString(R.string.post_tutorial))
                            .withRectangleShape()
                            .setDismissOnTouch(true)
                            .show();

                    IShowcaseListener listener = new IShowcaseListener() {
                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                            shownPostHelp = false;
                        }
                    };

                    materialShowcaseView.addShowcaseListener(listener);
                    shownPostHelp = true;
                    dismissCount = 0;
                }
            }
        });
    }
}
