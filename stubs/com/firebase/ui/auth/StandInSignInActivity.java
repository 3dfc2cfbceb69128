package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Stand-in for FirebaseUI's sign-in screen with Google: a local account is signed in by its
 * e-mail address (one is filled in). "Sign in" (id android.R.id.button1) signs the address in
 * field android.R.id.edit into FirebaseAuth and answers RESULT_OK; Back answers RESULT_CANCELED.
 * The layout is built in code.
 */
public class StandInSignInActivity extends Activity {

    /** The action of the intent that AuthUI builds; the manifest gives this activity a filter for it. */
    public static final String ACTION = "com.firebase.ui.auth.action.SIGN_IN";
    static final String EXTRA_EMAIL = "com.firebase.ui.auth.EXTRA_EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Sign in with Google\n(local account on this device)");
        layout.addView(title);

        final EditText email = new EditText(this);
        email.setId(android.R.id.edit);
        email.setHint("E-mail address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText("reader@example.com");
        layout.addView(email);

        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (address.isEmpty()) {
                    email.setError("Enter an e-mail address");
                    return;
                }
                FirebaseAuth.getInstance().signInLocalAccount(address);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, address));
                finish();
            }
        });
        layout.addView(signIn);

        setContentView(layout);
    }
}
