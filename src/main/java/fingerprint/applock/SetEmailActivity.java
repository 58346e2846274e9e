/*
 * Collects a recovery e-mail. On save, the trimmed input is checked with AppUtils.isValidEmail: a
 * failing value shows an error and keeps the screen open, while a passing one is stored under the
 * "email" pref and the user moves on to MainActivity, with this screen finished.
 */
package fingerprint.applock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import applock.master.AppUtils;

/**
 * Asks for the recovery e-mail after the first lock is set.
 */
public class SetEmailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email);
        final EditText emailText = findViewById(R.id.etEmail);
        final TextView errorText = findViewById(R.id.tvError);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means leading or trailing spaces neither fail validation nor get
                // stored.
                String email = emailText.getText().toString().trim();
                if (!AppUtils.isValidEmail(email)) {
                    errorText.setText(R.string.invalid_email);
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                // apply() writes to disk in the background, but the in-memory value is visible at
                // once, so MainActivity can read it right away.
                PreferenceManager.getDefaultSharedPreferences(SetEmailActivity.this).edit()
                        .putString("email", email).apply();
                startActivity(new Intent(SetEmailActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
