/*
 * On a click of the sign-in button it begins an anonymous Firebase sign-in, starts MainActivity
 * and finishes itself, so Back from the chat does not return to this screen.
 */
package com.google.firebase.codelab.friendlychat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the user in (anonymously) and opens the chat.
 */
public class SignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned task is not awaited, so MainActivity may start before sign-in
                // completes.
                FirebaseAuth.getInstance().signInAnonymously();
                startActivity(new Intent(SignInActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
