package fingerprint.applock;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Explains where to allow autostart on brands that have no screen to open directly.
 */
public class AutostartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autostart);
        ((TextView) findViewById(R.id.tvAutostart)).setText(getIntent().getBooleanExtra("isHonor", false)
                ? R.string.autostart_help_honor : R.string.autostart_help);
    }
}
