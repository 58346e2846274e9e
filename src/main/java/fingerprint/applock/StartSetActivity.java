/*
 * Lets the user create the app's unlock credential, either a pattern or a numeric PIN, each
 * entered twice and saved only when both entries agree. onCreate wires the choice buttons, keypad
 * and pattern view, colours the screen from stored preferences and turns the lock on. onClick
 * swaps the choice menu for the pattern or PIN pane, and onBackPressed swaps it back. A first
 * pattern is hashed on a background task and parked as an extra on the activity's own intent,
 * where the second drawing's hash is compared with it. PIN digits collect in enteredPin, mirrored
 * by dots, and the OK button moves the first entry into firstPin before comparing the retyped one.
 */
package fingerprint.applock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import applock.lockpattern.LockPatternView;
import applock.lockpattern.PatternHasher;
import applock.master.AppUtils;
import lock.util.LockConfig;
import lock.util.ProgressTask;

import java.util.Arrays;
import java.util.List;

public class StartSetActivity extends AppCompatActivity implements View.OnClickListener
{

    private static final String TAG = StartSetActivity.class.getName();
    /**
     * Intent extra key for the hashed first drawing; while the extra is present, the next valid
     * drawing is treated as the confirmation.
     */
    public static final String EXTRA_PATTERN = TAG + ".PATTERN";
    View                       pinView;
    int                        dotSize;
    int                        dotMargin;
    private LinearLayout dotsContainer;
    Vibrator vibrator;
    SharedPreferences       preferences;
    SharedPreferences.Editor preferencesEditor;
    boolean                  fromSettings;
    boolean                  fromRecovery;
    int                      toolbarColor;
    int                      toolbarColorDark;
    FrameLayout              targetLayout;
    View                     buttonsLayout;
    Animation                fadeInAnimation;
    LockPatternView patternView;
    TextView        infoText;
    private View progressGroup;
    /**
     * Set in onClick to true for the PIN pane and false for the pattern pane; onBackPressed reads
     * it to know which pane to fade out.
     */
    private boolean pinMode;
    /**
     * True while the choice buttons are showing; onClick clears it after opening a pane and
     * onBackPressed sets it again once the pane has faded out.
     */
    private boolean menuVisible = true;
    /**
     * Digits typed so far; the keypad listener appends one before addDigit draws a dot, and
     * addDigit, the OK button and deleteDigit shorten or reset it.
     */
    String enteredPin = "";
    /**
     * First PIN entry kept while the user retypes it; null means the next OK press starts a new
     * first entry.
     */
    String firstPin   = null;

    private final LockPatternView.PatternListener patternListener = new LockPatternView.PatternListener()
    {
        @Override
        public void onPatternStart()
        {
            // Cancels a pending clear so a drawing started within the one-second window is not
            // wiped out from under the finger.
            patternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCleared()
        {
            patternView.removeCallbacks(clearPatternRunnable);
            // Resets the Wrong colouring left by a rejected drawing so the next one starts in the
            // normal look.
            patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
        {

        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public void onPatternDetected(final List<LockPatternView.Cell> pattern)
        {
            // Called with the finished cell list when a drawing ends; all checking happens in
            // handlePattern.
            handlePattern(pattern);
        }
    };
    /**
     * Posted 1000 ms after a rejected drawing to empty the grid and restore the draw prompt;
     * calling onPatternStart also removes any other queued copy of this runnable.
     */
    final  Runnable           clearPatternRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            patternView.clearPattern();
            patternListener.onPatternStart();
            infoText.startAnimation(fadeInAnimation);
            infoText.setText(R.string.draw_pattern);
        }
    };
    /**
     * Each keypad view appends its own digit, then addDigit either shows a new dot or rejects and
     * resets an overlong entry.
     */
    View.OnClickListener    digitListener        = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {

                case R.id.rl0:
                    enteredPin += "0";
                    break;
                case R.id.rl1:
                    enteredPin += "1";
                    break;
                case R.id.rl2:
                    enteredPin += "2";
                    break;
                case R.id.rl3:
                    enteredPin += "3";
                    break;
                case R.id.rl4:
                    enteredPin += "4";
                    break;
                case R.id.rl5:
                    enteredPin += "5";
                    break;
                case R.id.rl6:
                    enteredPin += "6";
                    break;
                case R.id.rl7:
                    enteredPin += "7";
                    break;
                case R.id.rl8:
                    enteredPin += "8";
                    break;
                case R.id.rl9:
                    enteredPin += "9";
                    break;
            }
            addDigit();
        }
    };

    @SuppressLint("StaticFieldLeak")
    private void handlePattern(List<LockPatternView.Cell> pattern)
    {
        // Drawings with fewer than four cells are rejected without hashing, shown as Wrong, and
        // cleared a second later.
        if (pattern.size() < 4)
        {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            infoText.setText(getResources().getString(R.string.connect_four_dots));
            infoText.animate().alpha(1);
            patternView.postDelayed(clearPatternRunnable, 1000);

        }
        else
        {

            // The extra exists only after a valid first drawing, so this branch is the
            // confirmation step and the else branch is the first drawing.
            if (getIntent().hasExtra(EXTRA_PATTERN))
            {


                new ProgressTask<Void, Void, Object>(this, progressGroup)
                {
                    @Override
                    protected Object doInBackground(Void... voids)
                    {
                        // Compare pattern with the one from intent
                        char[] pat = getIntent().getCharArrayExtra(EXTRA_PATTERN);
                        // True only when the stored hash and this drawing's hash have the same
                        // length and the same characters; the comparison runs off the UI thread.
                        return Arrays.equals(pat, PatternHasher.hash(pattern).toCharArray());
                    }

                    @Override
                    protected void onPostExecute(Object patternMatched)
                    {
                        super.onPostExecute(patternMatched);

                        // doInBackground returned a Boolean, which is unboxed here on the UI
                        // thread.
                        if ((Boolean) patternMatched)
                        {
                            infoText.startAnimation(fadeInAnimation);
                            infoText.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                            // The stored first hash is what gets saved; it equals this drawing's
                            // hash since the comparison passed.
                            char[] np = getIntent().getCharArrayExtra(EXTRA_PATTERN);
                            LockConfig.EncrypterConfig.saveCredential(StartSetActivity.this, np);
                            // Marks pattern as the active method, replacing a PIN choice from an
                            // earlier setup.
                            preferencesEditor.putBoolean("isPin", false);

                            // commit writes synchronously, so the choice is on disk before the
                            // activity finishes.
                            preferencesEditor.commit();
                            // First-time setup continues to SetEmailActivity; a launch from
                            // settings returns RESULT_OK, and the recovery flow also broadcasts
                            // updateSettingsAction and reopens MainActivity.
                            if (!fromSettings)
                            {
                                Intent secondScreenIntent = new Intent(getApplicationContext(), SetEmailActivity.class);
                                startActivity(secondScreenIntent);
                            }
                            else
                            {
                                setResult(RESULT_OK);
                                if (fromRecovery)
                                {
                                    Intent intent = new Intent(AppUtils.updateSettingsAction);
                                    sendBroadcast(intent);

                                    Toast.makeText(StartSetActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(i);
                                }
                            }
                            finish();

                        }
                        else
                        {
                            // Mismatch: the user is warned with a vibration and message, and the
                            // grid is cleared after one second.
                            vibrator.vibrate(100);
                            infoText.startAnimation(fadeInAnimation);
                            infoText.setText(R.string.pattern_not_matched);
                            // Extra added only for rechecking pattern
                            getIntent().removeExtra(EXTRA_PATTERN);
                            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                            patternView.postDelayed(clearPatternRunnable, 1000);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                new ProgressTask<Void, Void, Object>(this, progressGroup)
                {
                    @Override
                    protected Object doInBackground(Void... voids)
                    {
                        // First drawing: hash the pattern so it can be kept for confirmation
                        return PatternHasher.hash(pattern).toCharArray();
                    }

                    @Override
                    protected void onPostExecute(final Object result)
                    {
                        super.onPostExecute(result);

                        // Short delay so the user still sees the drawn pattern before confirming
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Store firstly drawn pattern as extra property of this intent which
                                // that will be checked for pattern matching
                                getIntent().putExtra(EXTRA_PATTERN, (char[]) result);
                                infoText.startAnimation(fadeInAnimation);
                                infoText.setText(R.string.confirm_pattern);
                                patternView.clearPattern();
                            }
                        }, 400);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sets AppUtils.isRunning to true; checkSignature calls it when the signature check fails.
     */
    private void markTampered()
    {
        AppUtils.isRunning = true;
    }

    /**
     * Shows one dot per typed digit, up to eight. With eight dots shown, a ninth tap leaves
     * enteredPin nine long, so the else branch shows an error, vibrates and resets enteredPin,
     * firstPin and the dots.
     */
    void addDigit()
    {
        // Each dot is an ImageView wrapped in its own FrameLayout of dotSize square with dotMargin
        // on both sides, so deleteDigit can find and remove one wrapper by index.
        ImageView dot = new ImageView(getApplicationContext());

        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotParams.setMargins(dotMargin, 2, dotMargin, 2);
        FrameLayout dotFrame = new FrameLayout(getApplicationContext());
        dotFrame.setLayoutParams(dotParams);

        dot.setBackgroundResource(R.drawable.circle_shape);

        dotFrame.addView(dot);
        // Eight children means eight digits are already shown, so this tap is over the limit.
        if (dotsContainer.getChildCount() < 8)
        {

            dotsContainer.addView(dotFrame);


            Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert);
            dot.startAnimation(animationFadeIn);
        }
        else
        {
            // During confirmation an overlong entry cannot match the first PIN, so a match error
            // is shown rather than the length error.
            if (firstPin != null)
            {
                infoText.setText(R.string.wong_match);
            }
            else
            {
                infoText.setText(R.string.password_too_long_max_8_digits_allowed);
            }
            infoText.startAnimation(fadeInAnimation);
            // After 1500 ms the prompt goes back to asking for a new PIN, since the whole entry
            // has been reset.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    infoText.setText(R.string.create_a_pin);
                    infoText.startAnimation(fadeInAnimation);
                }
            }, 1500);
            vibrator.vibrate(100);
            // Clearing firstPin as well means an overlong confirmation restarts from the first
            // entry.
            firstPin = null;
            enteredPin = "";

            dotsContainer.removeAllViews();
        }
    }

    void deleteDigit()
    {
        try
        {
            // The regex ".$" removes the last character; on an empty string it changes nothing.
            enteredPin = enteredPin.replaceFirst(".$", "");
            // Deleting everything abandons a pending confirmation, so the next OK press starts a
            // new first entry.
            if (enteredPin.length() == 0) firstPin = null;
            // After the removal the new length is the index of the last dot; for example "123"
            // becomes "12" and the dot at index 2 goes. With no dots, getChildAt returns null and
            // the exception that follows is caught below, so the call does nothing.
            final FrameLayout dot = (FrameLayout) dotsContainer.getChildAt(enteredPin.length());

            Animation animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);
            dot.getChildAt(0).startAnimation(animationFadeOut);
            animationFadeOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The dot is removed only when the fade-out ends so the animation stays
                    // visible.
                    dotsContainer.removeView(dot);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });


        }
        catch (Exception e)
        {

        }
    }

    /**
     * Reads the first signing certificate of this package as a character string and compares it
     * with AppUtils.getHexString(); a difference or a failed package lookup calls markTampered.
     * onCreate runs it once.
     */
    public void checkSignature()
    {

        PackageInfo info;

        try
        {
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            String s = info.signatures[0].toCharsString();

            if (!s.equals(AppUtils.getHexString()))
            {
                markTampered();
            }


        }
        catch (PackageManager.NameNotFoundException e)
        {
            markTampered();
        }

    }

    @Override
    public void onBackPressed()
    {
        // While the menu is showing, back leaves the screen only when it was opened from settings;
        // during first-time setup it is ignored.
        if (menuVisible)
        {
            if (fromSettings)
            {
                super.onBackPressed();
            }
        }
        else
        {
            // Inside a pane, back fades the pane out, and only at the end of the fade does the
            // menu return and menuVisible become true.
            infoText.animate().alpha(0);
            if (pinMode)
            {
                pinView.animate().alpha(0).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        buttonsLayout.setVisibility(View.VISIBLE);
                        buttonsLayout.startAnimation(fadeInAnimation);
                        menuVisible = true;
                        pinView.setVisibility(View.GONE);
                    }
                });

            }
            else
            {
                // Drops a half-finished first drawing so reopening the pattern pane starts again
                // from the first drawing.
                getIntent().removeExtra(EXTRA_PATTERN);

                patternView.animate().alpha(0).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        buttonsLayout.setVisibility(View.VISIBLE);
                        buttonsLayout.startAnimation(fadeInAnimation);
                        menuVisible = true;
                        patternView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // The 200 ms delay lets the button's press feedback play before the panes change.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                switch (view.getId())
                {
                    case R.id.btnPattern:
                        buttonsLayout.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.animate().alpha(1);
                        infoText.setText(getString(R.string.draw_pattern));
                        pinView.setVisibility(View.GONE);
                        patternView.setVisibility(View.VISIBLE);
                        // setListener(null) clears the listener onBackPressed set on this view's
                        // animator; otherwise the end of this fade-in would hide the pane again.
                        patternView.animate().alpha(1).setListener(null);
                        pinMode = false;
                        break;
                    case R.id.btnPin:
                        buttonsLayout.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.animate().alpha(1);
                        patternView.setVisibility(View.GONE);
                        pinView.setVisibility(View.VISIBLE);
                        pinView.animate().alpha(1).setListener(null);
                        infoText.setText(getString(R.string.create_a_pin));
                        pinMode = true;
                        break;
                    // Ids other than the two buttons return here, so menuVisible stays true.
                    default:
                        return;
                }
                menuVisible = false;
            }
        }, 200);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_set);


        // Both flags default to false, which means first-time setup; they decide where a saved
        // credential leads.
        fromSettings = getIntent().getBooleanExtra("fromSettings", false);
        fromRecovery = getIntent().getBooleanExtra("fromRecovery", false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();

        findViewById(R.id.btnPin).setOnClickListener(this);
        findViewById(R.id.btnPattern).setOnClickListener(this);

        // Colours come from preferences and fall back to the resource colours when none are
        // stored.
        toolbarColor = preferences.getInt("colorCode", getResources().getColor(R.color.toolbar_color));
        toolbarColorDark = preferences.getInt("colorDark", getResources().getColor(R.color.toolbar_color_dark));
        findViewById(R.id.llMain).setBackgroundColor(toolbarColor);

        // setStatusBarColor needs API 21 or later, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(toolbarColorDark);
        }

        //set lock enabled
        LockConfig.EncrypterConfig.setLockEnabled(this, true);
        pinView = findViewById(R.id.pinView);


        patternView = findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);

        targetLayout = findViewById(R.id.flTarget);
        buttonsLayout = findViewById(R.id.llButtons);
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.start_fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        infoText = findViewById(R.id.mTextInfo);
        progressGroup = findViewById(R.id.alp_42447968_view_group_progress_bar);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        findViewById(R.id.rl0).setOnClickListener(digitListener);
        findViewById(R.id.rl1).setOnClickListener(digitListener);
        findViewById(R.id.rl2).setOnClickListener(digitListener);
        findViewById(R.id.rl3).setOnClickListener(digitListener);
        findViewById(R.id.rl4).setOnClickListener(digitListener);
        findViewById(R.id.rl5).setOnClickListener(digitListener);
        findViewById(R.id.rl6).setOnClickListener(digitListener);
        findViewById(R.id.rl7).setOnClickListener(digitListener);
        findViewById(R.id.rl8).setOnClickListener(digitListener);
        findViewById(R.id.rl9).setOnClickListener(digitListener);
        findViewById(R.id.rl0).setOnClickListener(digitListener);

        findViewById(R.id.rlOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // An empty entry is rejected with a vibration and toast and keeps the current
                // stage.
                if (enteredPin.length() > 0)
                {
                    if (firstPin != null)
                    {
                        if (enteredPin.equals(firstPin))
                        {
                            infoText.setText(R.string.pin_saved);
                            // Only the hashed PIN is stored under "password"; apply writes in the
                            // background, unlike the commit used for patterns.
                            preferencesEditor.putString("password", LockConfig.hashPin(enteredPin));
                            preferencesEditor.putBoolean("isPin", true);
                            preferencesEditor.apply();
                            if (!fromSettings)
                            {
                                Intent secondScreenIntent = new Intent(getApplicationContext(), SetEmailActivity.class);
                                startActivity(secondScreenIntent);
                            }
                            else
                            {
                                setResult(RESULT_OK);
                                if (fromRecovery)
                                {
                                    Intent intent = new Intent(AppUtils.updateSettingsAction);
                                    sendBroadcast(intent);

                                    Toast.makeText(StartSetActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(i);
                                }
                            }
                            finish();
                            return;
                        }
                        else
                        {
                            // Mismatch: both entries are discarded, the match error shows at once,
                            // and after 1500 ms the prompt asks for a new PIN.
                            vibrator.vibrate(100);
                            firstPin = null;
                            enteredPin = "";
                            infoText.startAnimation(fadeInAnimation);
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    infoText.setText(getString(R.string.create_a_pin));
                                    infoText.startAnimation(fadeInAnimation);
                                }
                            }, 1500);
                            infoText.setText(getString(R.string.wrong_match));
                        }

                    }
                    else
                    {
                        // First entry: typing 1234 and OK stores "1234" here; retyping 1234 saves
                        // it, while 1235 takes the mismatch branch.
                        firstPin = enteredPin;
                        infoText.startAnimation(fadeInAnimation);
                        infoText.setText(getString(R.string.confirm_pin));
                        enteredPin = "";
                    }

                    // Both non-finishing outcomes leave enteredPin empty, so the dots are cleared
                    // to match.
                    dotsContainer.removeAllViews();


                }
                else
                {
                    vibrator.vibrate(100);
                    Toast.makeText(getApplicationContext(), getString(R.string.please_enter_password_first), Toast.LENGTH_SHORT).show();
                }

            }
        });

        findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deleteDigit();
            }
        });
        // The signature check runs on each creation of this activity.
        checkSignature();
        dotsContainer = findViewById(R.id.ll_dots);
        // Dots are 12 dp with 5 dp side margins, converted to pixels for
        // LinearLayout.LayoutParams.
        dotSize = (int) AppUtils.dpToPx(12, getApplicationContext());
        dotMargin = (int) AppUtils.dpToPx(5, getApplicationContext());

        // Without the isFingerAvailable extra the info text asks for a backup option; with it,
        // first-time setup stores "isFinger" as true.
        if (!getIntent().getBooleanExtra("isFingerAvailable", false))
        {
            ((TextView) findViewById(R.id.tvInformation)).setText(getString(R.string.please_select_a_backup_option_to_move_ahead));
        }
        else
        {
            if (!fromSettings)
            {
                preferencesEditor.putBoolean("isFinger", true);
                preferencesEditor.commit();
            }
        }
        // From settings the explanatory text is hidden entirely.
        if (fromSettings)
        {
            findViewById(R.id.tvInformation).setVisibility(View.GONE);
        }
    }
}
