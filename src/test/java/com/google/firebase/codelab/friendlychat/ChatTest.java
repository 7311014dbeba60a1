/*
 * Base for the Robolectric tests of the app. Activities opened through start are kept in a list,
 * so they can be paused after the test or torn down early by destroy. Helpers that start a screen
 * or read data run the main looper until idle, so callbacks queued on it, such as database
 * listeners, have run before the next assertion.
 */
package com.google.firebase.codelab.friendlychat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every test of the app starts from: an empty database that is connected, nobody signed in,
 * and each started activity paused again afterwards, as leaving the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTest {
    protected final DatabaseReference mRoot = FirebaseDatabase.getInstance().getReference();
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void emptyDatabaseAndSignOut() {
        Map<String, Object> info = new HashMap<>();
        info.put("connected", true);
        info.put("serverTimeOffset", 0);
        // setValue on the root replaces everything, dropping the previous test's data.
        // .info/connected starts true so the chat begins online, and tests set it to false to
        // simulate going offline.
        mRoot.setValue(Collections.singletonMap(".info", info));
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    @After
    public void pauseActivities() {
        // Activities already removed by destroy are not in the list, so they are not paused again.
        for (ActivityController<?> controller : mControllers) {
            controller.pause();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; idle then lets the work posted
        // during those steps run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        idle();
        return controller;
    }

    /**
     * Leaves the activity for good, as finishing or rotating it would.
     */
    protected void destroy(Activity activity) {
        for (ActivityController<?> controller : mControllers) {
            if (controller.get() == activity) {
                // The loop returns right after remove, so the changed list is never iterated
                // again. An activity that is not in the list is left alone.
                mControllers.remove(controller);
                controller.pause().stop().destroy();
                idle();
                return;
            }
        }
    }

    protected MainActivity startChat() {
        // Signing in first keeps MainActivity open rather than handing over to SignInActivity,
        // which SignInTest expects when nobody is signed in.
        FirebaseAuth.getInstance().signInAnonymously();
        return start(MainActivity.class, null).get();
    }

    /**
     * Adds a message as the app posts it, created ageMillis ago.
     */
    protected DatabaseReference addMessage(String text, long ageMillis) {
        DatabaseReference message = mRoot.child(MainActivity.MESSAGES_CHILD).push();
        Map<String, Object> values = new FriendlyMessage(text, "Ann", null, message.getKey()).toMap();
        // toMap leaves realCreationDate out, so it is set here. 120000 ms makes a post two minutes
        // old, past the one-minute hold that MainActivityTest checks.
        values.put("realCreationDate", System.currentTimeMillis() - ageMillis);
        message.setValue(values);
        return message;
    }

    /**
     * The value stored at the path: a Map for a node.
     */
    protected Object read(String path) {
        final Object[] value = new Object[1];
        mRoot.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener is expected to fire during idle. A missing path, a cancelled read or a
        // listener not yet called all give null.
        idle();
        return value[0];
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static View row(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no holder is laid out at that position, such as a row off screen or past the
        // end.
        return holder == null ? null : holder.itemView;
    }
}
