/*
 * Hosts account sign-in, sign-up and social login behind a round touch panel of stacked images,
 * where the angle of a touch picks the mode. A single integer state drives everything. Touches on
 * the outer image call animationOpen, which stores the target state and runs rotation and slide
 * animations; the start and end callbacks of those animations read the state to show the matching
 * form, hint text and buttons, and animationClose resets the state to 0 and plays the steps in
 * reverse. Email forms are checked when focus leaves a field and again when the keyboard action
 * fires, then submitted through background tasks whose listeners finish the activity with
 * RESULT_OK on success. Social logins go through SocialNetworkUtils, which reports back through
 * onChanged, and a lock flag blocks repeated presses until that report or an activity result
 * arrives.
 */
package me.guide4.app.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.Session;
import me.guide4.app.model.UserAccount;
import me.guide4.app.model.request.AccountRequest;
import me.guide4.app.model.request.SessionRequest;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.task.account.CreateUserAccountTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.session.CreateSessionTask;
import me.guide4.app.task.session.CreateSessionViaSocialTask;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.activity.catalog.BuyActivity;
import me.guide4.app.ui.activity.catalog.CatalogActivity;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.KeyboardUtils;
import me.guide4.app.util.SocialNetworkUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.ResourceUtils;
import org.droidparts.util.ui.ViewUtils;

/**
 * The activity is itself the listener for clicks, panel touches, focus moves, keyboard actions,
 * animation events and social auth results, so each callback branches on currentState rather than
 * on its source.
 */
public class SignActivity extends AbstractBlurActivity implements
        View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalFocusChangeListener,
        TextView.OnEditorActionListener, Animator.AnimatorListener, SocialNetworkUtils.SocialAuthListener {

    /**
     * Injection is optional, so when the intent carries no caller_id (a caller other than the two
     * checked in getIntent) the field keeps -1.
     */
    @InjectBundleExtra(key = "caller_id", optional = true)
    private int callerId = -1;
    // 0 - default, 1 - sign in, 2 - sign up, 3 - social login
    private int currentState = 0;
    /**
     * Read by the sign-in success callback to decide between the welcome dialog and finishing at
     * once. The plain sign-in path sets it false and a successful sign-up sets it true just before
     * the follow-up sign-in.
     */
    private boolean isSignUp = false;

    @InjectDependency
    private DialogFactory dialogFactory;
    @InjectDependency
    private PrefsManager prefsManager;
    @InjectDependency
    private AnalyticManager analyticManager;

    /**
     * Shows a hint text that onAnimationEnd swaps to match the state the panel has just reached.
     */
    @InjectView(id = R.id.hint)
    private TypefaceTextView hintView;
    @InjectView(id = R.id.frame_layout)
    private FrameLayout frameLayoutWindow;

    // ********************* Buttons ****************************************
    @InjectView(click = true, id = R.id.btn_close)
    private ImageButton btnClose;
    /**
     * Hidden when the panel closes and shown again by onAnimationEnd once a sign-in, sign-up or
     * social mode is open.
     */
    @InjectView(click = true, id = R.id.btn_back)
    private ImageButton btnBack;
    /**
     * The only panel image with a touch listener, so every sector hit test in onTouch is measured
     * in this view's coordinates.
     */
    @InjectView(id = R.id.iv_out)
    private ImageView outerView;
    @InjectView(id = R.id.iv_mid)
    private ImageView middleView;
    @InjectView(id = R.id.iv_in)
    private ImageView innerView;
    /**
     * Highlight layer for the chosen sector; its image is cleared with resource 0 whenever the
     * panel returns to its default look.
     */
    @InjectView(id = R.id.iv_pressed)
    private ImageView pressedView;

    // **************** Sign in ***********************************************

    @InjectView(id = R.id.form_signin)
    private View signinForm;
    @InjectView(id = R.id.signin_email)
    private EditText signinEmailView;
    @InjectView(id = R.id.signin_password)
    private EditText signinPasswordView;
    
    // **************Sign up************************************************
    
    @InjectView(id = R.id.form_signup)
    private View signupForm;
    @InjectView(id = R.id.signup_email)
    private EditText signupEmailView;
    @InjectView(id = R.id.signup_password)
    private EditText signupPasswordView;
    
    //*********************event handling*****************************************
    private boolean socialAuthLocked = false;
    /**
     * The field that focus is leaving, which onGlobalFocusChanged validates on the next focus
     * move. onClick sets it back to null, so the first move after a click is only recorded, not
     * checked.
     */
    private View storedFocus;
    private SocialNetworkUtils socialNetworkUtils;
    /**
     * Created while the activity is constructed on the UI thread. Social presses post an empty
     * message with a 100 ms delay so the pressed-sector images flash briefly before this handler
     * restores the default panel images.
     */
    private Handler setSocBtnPanelDefault = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            middleView.setImageResource(R.drawable.social_middle);
            innerView.setImageResource(R.drawable.logo_middle);
            outerView.setImageResource(R.drawable.social_outer);
            pressedView.setImageResource(0);
        }
    };

    /**
     * A touch that starts at CatalogActivity stores caller_id 114, one from BuyActivity stores
     * 115, and any other context adds no caller_id at all.
     */
    public static Intent getIntent(Context context, Bitmap coverBitmap) {
        Intent intent = new Intent(context, SignActivity.class);
        // The cover bitmap travels as a parcelable intent extra under the cover_image key.
        intent.putExtra("cover_image", coverBitmap);
        if (context instanceof CatalogActivity) {
            intent.putExtra("caller_id", 114);
        } else if (context instanceof BuyActivity) {
            intent.putExtra("caller_id", 115);
        }
        return intent;
    }

    @Override
    public void onPreInject() {
        setContentView(R.layout.activity_signin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.text_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        outerView.setOnTouchListener(this);
        // Both forms start fully transparent, and the open animation fades the chosen one in from
        // alpha 0 to 1.
        ViewHelper.setAlpha(signinForm, 0);
        ViewHelper.setAlpha(signupForm, 0);
        signinPasswordView.setOnEditorActionListener(this);
        signupPasswordView.setOnEditorActionListener(this);
        // Puts the password transformation on both password fields in code, so their text is
        // masked as it is typed.
        signinPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        signupPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        // The focus listener sits on the whole tree of the frame layout, so it sees focus moving
        // between any of the four inputs.
        ViewTreeObserver VTO = frameLayoutWindow.getViewTreeObserver();
        VTO.addOnGlobalFocusChangeListener(this);
        // One SocialNetworkUtils instance lives for the activity; onActivityResult forwards
        // results to it so the social sign-in flows it starts can complete.
        socialNetworkUtils = new SocialNetworkUtils(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up button finishes with result code 110 instead of RESULT_OK, so the caller can
            // tell this exit apart from the close button.
            setResult(110);
            finish();
            break;
        default:
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_close:
            // In the default and social states the close button leaves the activity with
            // RESULT_OK. In sign-in or sign-up it only animates the panel back to the default
            // state.
            if (getCurrentState() != 1 && getCurrentState() != 2) {
                setResult(RESULT_OK);
                finish();
            } else {
                animationClose(getCurrentState());
            }
            break;
        case R.id.btn_back:
            animationClose(getCurrentState());
            break;
        default:
            break;
        }
        // Runs after every click, whichever branch ran: focus tracking is dropped, all four inputs
        // get the normal background again and their text is emptied, so a reopened form starts
        // blank.
        storedFocus = null;
        setNormalState(signinEmailView);
        setNormalState(signinPasswordView);
        setNormalState(signupEmailView);
        setNormalState(signupPasswordView);
        signinEmailView.setText("");
        signinPasswordView.setText("");
        signupEmailView.setText("");
        signupPasswordView.setText("");
    }

    // The round panel is split into angle sectors that select sign in, sign up or social login
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Sector selection is only active in the default state and the social state; in state 1 or
        // 2 the method falls through and returns false.
        if (getCurrentState() == 0 || getCurrentState() == 3) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Coordinates are shifted so the panel centre is the origin, and atan2 then gives
                // degrees in -180..180 with y growing downward. For example, a touch 100 px right
                // of centre gives 0 degrees, and one 100 px below centre gives 90 degrees.
                float x = event.getX() - (v.getWidth() / 2);
                float y = event.getY() - (v.getWidth() / 2);
                double angle = Math.toDegrees(Math.atan2(y, x));
                double alpha = Math.sqrt(x * x + y * y);
                // Only touches within 135 dp of the centre pick a sector; a touch farther out is
                // not handled and the method returns false.
                if (alpha < ResourceUtils.dpToPx(this, 135)) {
                    // The right sector, above -90 and below 30 degrees, opens sign-in (state 1)
                    // from the default state or starts Google sign-in from the social state. A
                    // touch at 0 degrees lands here.
                    if (angle > -90 && angle < 30) {
                        // While a social sign-in is pending, further sector presses are refused
                        // and the touch is not consumed.
                        if (socialAuthLocked) {
                            return false;
                        }
                        innerView.setImageResource(R.drawable.logo_right);
                        outerView.setImageResource(R.drawable.social_right);
                        if (getCurrentState() == 0) {
                            middleView.setImageResource(R.drawable.social_left_outer);
                            pressedView.setImageResource(R.drawable.social_left);
                            animationOpen(1);
                            analyticManager.userLogin();
                        } else {
                            // Locked before the sign-in starts. onChanged, or onActivityResult
                            // with request code 105, clears it again.
                            socialAuthLocked = true;
                            middleView.setImageResource(R.drawable.social_gp_outer);
                            pressedView.setImageResource(R.drawable.social_gp);
                            setSocBtnPanelDefault.sendEmptyMessageDelayed(0, 100L);
                            socialNetworkUtils.setListener(this);
                            socialNetworkUtils.signInGPlus();
                            analyticManager.userGoogleLogin();
                        }
                    } else if ((angle < -90 && angle > -180) || (angle > 150 && angle < 180)) {
                        if (socialAuthLocked) {
                            return false;
                        }
                        innerView.setImageResource(R.drawable.logo_left);
                        outerView.setImageResource(R.drawable.social_outer_left);
                        if (getCurrentState() == 0) {
                            middleView.setImageResource(R.drawable.social_right_outer);
                            pressedView.setImageResource(R.drawable.social_right_coated);
                            animationOpen(2);
                            analyticManager.userRegister();
                        } else {
                            socialAuthLocked = true;
                            middleView.setImageResource(R.drawable.social_fb_outer);
                            pressedView.setImageResource(R.drawable.social_fb);
                            setSocBtnPanelDefault.sendEmptyMessageDelayed(0, 100L);
                            socialNetworkUtils.setListener(this);
                            socialNetworkUtils.fbLogin();
                            analyticManager.userFacebookLogin();
                        }
                    } else if (angle > 30 && angle < 150) {
                        if (getCurrentState() == 0) {
                            innerView.setImageResource(R.drawable.logo_down);
                            outerView.setImageResource(R.drawable.social_down);
                            middleView.setImageResource(R.drawable.social_down_outer);
                            pressedView.setImageResource(R.drawable.social_down_coated);
                            animationOpen(3);
                            analyticManager.userSocialLogin();
                        }
                    }
                    // Any touch inside the radius is consumed here, even one at an exact border
                    // angle such as 30, 150 or -90 that matches no sector.
                    return true;
                }
            }
        } else {
            // Only states 1 and 2 reach this branch; the hit test below computes a point but takes
            // no action on it.
            if (getCurrentState() == 1 || getCurrentState() == 2) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getX() - (v.getWidth() / 2);
                    float y = event.getY() - (v.getWidth() / 2);
                    double angle = Math.toDegrees(Math.atan2(y, x));
                    double alpha = Math.sqrt(x * x + y * y);
                    if (alpha < ResourceUtils.dpToPx(this, 190) && (!(angle > -80) || !(angle < 15))
                            && (!(angle > 160) || !(angle < 180)) && angle > -180 && angle < -110) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * The state is stored before the animations start, so onAnimationStart and onAnimationEnd,
     * which read currentState, act on the state being opened. Each state spins the panel through
     * its own angle (300, 420 or 360 degrees) over 500 ms. For sign-in and sign-up a second set
     * then starts after 500 ms: it slides the logo down 180 dp, the highlight up 10 dp and the
     * outer ring down 8 dp, and fades the chosen form in.
     */
    private void animationOpen(int state) {
        setCurrentState(state);
        int angle = 0;
        int innerTranslation = 0;
        int pressedTranslation = 0;
        int outerTranslation = 0;
        switch (state) {
        case 3:
            angle = 360;
            break;
        case 1:
            angle = 300;
            innerTranslation = ResourceUtils.dpToPx(this, 180);
            pressedTranslation = -ResourceUtils.dpToPx(this, 10);
            outerTranslation = ResourceUtils.dpToPx(this, 8);
            break;
        case 2:
            angle = 420;
            innerTranslation = ResourceUtils.dpToPx(this, 180);
            pressedTranslation = -ResourceUtils.dpToPx(this, 10);
            outerTranslation = ResourceUtils.dpToPx(this, 8);
            break;
        }
        // The highlight layer is made opaque again, because animationClose leaves it faded to
        // alpha 0.
        ViewHelper.setAlpha(pressedView, 1);
        AnimatorSet rotationAnj = new AnimatorSet();
        rotationAnj.playTogether(ObjectAnimator.ofFloat(innerView, "rotation", 0, angle),
                ObjectAnimator.ofFloat(outerView, "rotation", 0, angle), ObjectAnimator.ofFloat(middleView, "rotation", 0, angle),
                ObjectAnimator.ofFloat(middleView, "alpha", 1, 0), ObjectAnimator.ofFloat(pressedView, "rotation", 0, angle));
        // Both animator sets register this activity, so the start and end callbacks fire once per
        // set. The form visibility and button updates therefore run twice, once per phase.
        rotationAnj.addListener(this);
        rotationAnj.setDuration(500L).start();

        // The social state has no form to show, so its open animation is the rotation only.
        if (state != 3) {
            AnimatorSet translationAnj = new AnimatorSet();
            translationAnj.setStartDelay(500L);
            translationAnj.playTogether(ObjectAnimator.ofFloat(innerView, "translationY", 0, innerTranslation),
                    ObjectAnimator.ofFloat(pressedView, "translationY", 0, pressedTranslation),
                    ObjectAnimator.ofFloat(outerView, "translationY", 0, outerTranslation),
                    ObjectAnimator.ofFloat(getForm(state), "alpha", 0, 1));

            translationAnj.addListener(this);
            translationAnj.setDuration(500L).start();
        }
    }

    /**
     * The state is reset to 0 first, so the end callbacks restore the default panel, grey close
     * button and hidden forms. For sign-in and sign-up the slide is reversed from the current
     * offsets and the form fades out during the first 500 ms. The rotation back to 0 always waits
     * 500 ms, even from the social state, which has no slide to reverse.
     */
    private void animationClose(int state) {
        setCurrentState(0);
        btnBack.setVisibility(View.GONE);
        if (state != 3) {
            middleView.setImageResource(R.drawable.social_left_middle);
            AnimatorSet alphaAnj = new AnimatorSet();
            alphaAnj.playTogether(ObjectAnimator.ofFloat(innerView, "translationY", ViewHelper.getTranslationY(innerView), 0),
                    ObjectAnimator.ofFloat(pressedView, "translationY", ViewHelper.getTranslationY(pressedView), 0),
                    ObjectAnimator.ofFloat(outerView, "translationY", ViewHelper.getTranslationY(outerView), 0),
                    ObjectAnimator.ofFloat(getForm(state), "alpha", 1, 0));
            alphaAnj.setDuration(500L).start();
        }
        AnimatorSet rotationAnj = new AnimatorSet();
        rotationAnj.setStartDelay(500L);
        // Rotation starts from each view's current angle rather than the angle used when opening,
        // so a close that interrupts an open still ends at 0 degrees.
        rotationAnj.playTogether(ObjectAnimator.ofFloat(innerView, "rotation", ViewHelper.getRotation(innerView), 0),
                ObjectAnimator.ofFloat(outerView, "rotation", ViewHelper.getRotation(outerView), 0),
                ObjectAnimator.ofFloat(middleView, "rotation", ViewHelper.getRotation(middleView), 0),
                ObjectAnimator.ofFloat(middleView, "alpha", 0, 1),
                ObjectAnimator.ofFloat(pressedView, "rotation", ViewHelper.getRotation(pressedView), 0),
                ObjectAnimator.ofFloat(pressedView, "alpha", 1, 0));
        rotationAnj.addListener(this);
        rotationAnj.setDuration(500L).start();
    }

    private int getCurrentState() {
        return currentState;
    }

    private void setCurrentState(int currentState) {
        this.currentState = currentState;
    }
    
    /**
     * Returns null for any state other than 1 or 2. The callers only ask for a form in those
     * states, so the null is never animated.
     */
    private View getForm(int state) {
        View view = null;
        switch (state) {
        case 1:
            view = signinForm;
            break;
        case 2:
            view = signupForm;
            break;
        }
        return view;
    }

    /**
     * Un-hides the form of the current state as each animation set starts, so a form is already
     * visible while its alpha animates in.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        switch (getCurrentState()) {
        case 1:
        case 2:
            ViewUtils.setGone(false, getForm(getCurrentState()));
            break;
        default:
            break;
        }
    }

    /**
     * Runs when each animator set ends and reads the state at that moment: it sets the hint text
     * for the state, then adjusts the close button and panel images. State 0 restores the default
     * images and hides both forms. States 1 and 2 only switch the close button to the done image.
     * Any other state, which is only 3 here, restores the panel and shows the back button.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        switch (getCurrentState()) {
        case 0:
            hintView.setText(R.string.acc_starter_text);
            break;
        case 1:
            hintView.setText(R.string.acc_starter_text_in);
            break;
        case 2:
            hintView.setText(R.string.acc_starter_text_up);
            break;
        case 3:
            hintView.setText(R.string.acc_work_text);
            break;
        }

        switch (getCurrentState()) {
        case 2:
        case 1:
            btnClose.setBackgroundResource(R.drawable.btn_done);
            break;

        case 0:
            btnClose.setBackgroundResource(R.drawable.btn_close_grey);
            middleView.setImageResource(R.drawable.social_left_middle);
            innerView.setImageResource(R.drawable.logo_middle);
            outerView.setImageResource(R.drawable.social_outer);
            pressedView.setImageResource(0);
            ViewUtils.setGone(true, signupForm, signinForm);
            break;
        default:
            middleView.setImageResource(R.drawable.social_middle);
            ViewHelper.setAlpha(middleView, 1);
            innerView.setImageResource(R.drawable.logo_middle);
            outerView.setImageResource(R.drawable.social_outer);
            pressedView.setImageResource(0);
            btnBack.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Spaces are stripped from the email before it is sent, matching what validation checked.
     * isSignUp is cleared so a manual sign-in never shows the welcome dialog.
     */
    private void doSignIn() {
        if (validateSignIn()) {
            isSignUp = false;
            doSignIn(signinEmailView.getText().toString().replaceAll(" ", ""),
                    signinPasswordView.getText().toString());
        }
    }

    private boolean validateSignIn() {
        boolean validationResult = false;
        setNormalState(signinEmailView);
        setNormalState(signinPasswordView);
        String emailStr = signinEmailView.getText().toString().replaceAll(" ", "");

        String passStr = signinPasswordView.getText().toString();
        if (!TextUtils.isEmpty(passStr)) {
            if (TextUtils.isEmpty(emailStr)) {
                setErrorState(signinEmailView);
                Toast.makeText(this, R.string.validation_exception_wrong_email_field_is_empty, Toast.LENGTH_SHORT).show();
                KeyboardUtils.clearFocus(signinEmailView, this);
                KeyboardUtils.clearFocus(signinPasswordView, this);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                setErrorState(signinEmailView);
                Toast.makeText(this, R.string.validation_exception_wrong_email_address, Toast.LENGTH_SHORT).show();
                KeyboardUtils.clearFocus(signinEmailView, this);
                KeyboardUtils.clearFocus(signinPasswordView, this);
            } else if (passStr.length() < 6) {
                setErrorState(signinPasswordView);
                Toast.makeText(this, R.string.validation_exception_short_pass, Toast.LENGTH_SHORT).show();
                KeyboardUtils.clearFocus(signinEmailView, this);
                KeyboardUtils.clearFocus(signinPasswordView, this);
            } else {
                validationResult = true;
            }
        }
        return validationResult;
    }

    /**
     * The request asks for a permanent session and sets overwrite. Both outcomes arrive through
     * the listener, whose callbacks are run by CreateSessionTask.
     */
    private void doSignIn(String email, String password) {
        SessionRequest request = new SessionRequest();
        request.email = email;
        request.password = password;
        request.isPermanent = true;
        request.overwrite = true;
        AsyncTaskResultListener<Session> listener = new AsyncTaskResultListener<Session>() {

            @Override
            public void onAsyncTaskSuccess(Session session) {
                // Marks this session as an email login; onChanged marks social sessions the other
                // way.
                prefsManager.setLoggedInViaSoc(false);
                if (isSignUp) {
                    // After a fresh sign-up the activity stays open until the user confirms the
                    // welcome dialog, and only then finishes with RESULT_OK.
                    dialogFactory.signUpWelcomeDialog(new DialogFactory.YesListener() {

                        @Override
                        public void onYesSelected() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                analyticManager.loginSuccess();
            }

            @Override
            public void onAsyncTaskFailure(Exception e, int code, List<RequestError> errors) {
                // Any failure, whatever the code or error list, marks both sign-in fields red with
                // one generic incorrect-login message.
                setErrorState(signinEmailView);
                setErrorState(signinPasswordView);
                Toast.makeText(SignActivity.this, R.string.validation_exception_incorrect_login, Toast.LENGTH_SHORT).show();
                KeyboardUtils.clearFocus(signinEmailView, SignActivity.this);
                KeyboardUtils.clearFocus(signinPasswordView, SignActivity.this);
            }
        };
        (new CreateSessionTask(this, request, listener)).execute();
    }

    /**
     * If either field is empty this returns false silently. With both filled, a bad email pattern
     * or a password under six characters shows a message, clears focus and marks the failing field
     * red.
     */
    private boolean validateSignUp() {
        boolean validationResult = false;
        setNormalState(signupEmailView);
        setNormalState(signupPasswordView);
        String emailStr = signupEmailView.getText().toString().replaceAll(" ", "");
        String passStr = signupPasswordView.getText().toString();
        if (!TextUtils.isEmpty(emailStr) && !TextUtils.isEmpty(passStr)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                Toast.makeText(this, R.string.validation_exception_wrong_email_address, Toast.LENGTH_SHORT).show();
                cleanSignUpFieldsFocus();
                setErrorState(signupEmailView);
            } else if (TextUtils.isEmpty(passStr)) {
                Toast.makeText(this, R.string.validation_exception_wrong_email_field_is_empty, Toast.LENGTH_SHORT).show();
                cleanSignUpFieldsFocus();
                setErrorState(signupPasswordView);
            } else if (passStr.length() < 6) {
                Toast.makeText(this, R.string.validation_exception_short_pass, Toast.LENGTH_SHORT).show();
                cleanSignUpFieldsFocus();
                setErrorState(signupPasswordView);
            } else {
                validationResult = true;
            }
        }
        return validationResult;
    }

    private void cleanSignUpFieldsFocus() {
        KeyboardUtils.clearFocus(signupEmailView, this);
        KeyboardUtils.clearFocus(signupPasswordView, this);
    }

    private void doSignUp() {
        if (validateSignUp()) {
            // Email and password are captured in final locals so the success callback can reuse
            // exactly the submitted values for the automatic sign-in.
            final String email = signupEmailView.getText().toString().replaceAll(" ", "");
            final String password = signupPasswordView.getText().toString();
            AccountRequest request = new AccountRequest();
            request.email = email;
            request.password = password;
            AsyncTaskResultListener<UserAccount> listener = new AsyncTaskResultListener<UserAccount>() {
                @Override
                public void onAsyncTaskSuccess(UserAccount object) {
                    // isSignUp must be set before doSignIn runs, because that call's success
                    // callback reads it to choose the welcome dialog.
                    isSignUp = true;
                    doSignIn(email, password);
                    analyticManager.registerSuccess();
                }

                @Override
                public void onAsyncTaskFailure(Exception exception, int code, List<RequestError> errors) {
                    // Code 409 gets the email-exists message; any other failure shows the server's
                    // error list in a dialog.
                    if (code == 409) {
                        Toast.makeText(SignActivity.this, R.string.exists_email_error, Toast.LENGTH_SHORT).show();
                        cleanSignUpFieldsFocus();
                    } else {
                        dialogFactory.showErrorDialog(errors);
                    }
                }
            };
            (new CreateUserAccountTask(this, request, listener)).execute();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts to either the IME done action or an Enter key event; event is null for plain IME
        // actions, hence the check before reading its key code.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            switch (getCurrentState()) {
            case 1:
                doSignIn();
                break;
            case 2:
                doSignUp();
                break;
            default:
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the editor's default handling still runs
        // after the submit.
        return false;
    }

    @Override
    public void onChanged(int type, boolean opened) {
        if (opened) {
            AsyncTaskResultListener<Session> listener = new AsyncTaskResultListener<Session>() {

                @Override
                public void onAsyncTaskSuccess(Session session) {
                    prefsManager.setLoggedInViaSoc(true);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onAsyncTaskFailure(Exception e, int code, List<RequestError> errors) {
                    dialogFactory.showErrorDialog(errors);
                }
            };
            (new CreateSessionViaSocialTask(this, listener, type)).execute();
        }
        // Cleared on every report, opened or not, so a failed or cancelled social login lets the
        // panel take presses again.
        socialAuthLocked = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 105 also unlocks the social buttons before the result is forwarded, so that
        // flow is unlocked even if no onChanged report arrives.
        if (requestCode == 105) {
            socialAuthLocked = false;
        }
        socialNetworkUtils.onActivityResult(requestCode, resultCode, data);
    }

    private void setNormalState(EditText view) {
        setEditTextBackground(view, R.color.text_input_grey);
    }

    /**
     * Padding is read first and restored after, because setting a background drawable replaces the
     * view's padding with the drawable's own. setBackground exists only from API 16, so older
     * devices use setBackgroundDrawable.
     */
    private void setErrorState(EditText view) {
        int paddingBottom = view.getPaddingBottom();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingLeft = view.getPaddingLeft();
        if(Build.VERSION.SDK_INT < 16){
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.error_view_shape));
        } else{
        view.setBackground(getResources().getDrawable(R.drawable.error_view_shape));
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Same padding save and restore as setErrorState, here around a plain colour background, which
     * is the normal look of an input.
     */
    private void setEditTextBackground(EditText view, int color) {
        int paddingBottom = view.getPaddingBottom();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingLeft = view.getPaddingLeft();
        view.setBackgroundColor(getResources().getColor(color));
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Validates the field that focus is leaving, not the one gaining it. For example, moving from
     * the sign-in email to the sign-in password checks the email. A null new focus is ignored and
     * keeps the stored field, and the very first focus after a reset is only remembered.
     */
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus != null) {
            if (storedFocus == null) {
                storedFocus = newFocus;
            } else {
                switch (storedFocus.getId()) {
                // Leaving the sign-up password only reports an empty value, shown with the
                // short-password message; the length rule waits for validateSignUp.
                case R.id.signup_password:
                    setNormalState(signupEmailView);
                    setNormalState(signupPasswordView);
                    String passStr = signupPasswordView.getText().toString();
                    if (TextUtils.isEmpty(passStr)) {
                        Toast.makeText(this, R.string.validation_exception_short_pass, Toast.LENGTH_SHORT).show();
                        setErrorState(signupPasswordView);
                    }
                    break;
                case R.id.signin_email:
                    setNormalState(signinEmailView);
                    setNormalState(signinPasswordView);
                    String emailStr = signinEmailView.getText().toString().replaceAll(" ", "");

                    if (TextUtils.isEmpty(emailStr)) {
                        setErrorState(signinEmailView);
                        Toast.makeText(this, R.string.validation_exception_wrong_email_field_is_empty, Toast.LENGTH_SHORT).show();
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                        setErrorState(signinEmailView);
                        Toast.makeText(this, R.string.validation_exception_wrong_email_address, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.signin_password:
                    setNormalState(signinEmailView);
                    setNormalState(signinPasswordView);
                    String emailStr1 = signinEmailView.getText().toString().replaceAll(" ", "");
                    String passStr1 = signinPasswordView.getText().toString();
                    int passLength = passStr1.length();
                    // For the sign-in password the length is checked first, and the email
                    // emptiness is reported only when the password is already long enough.
                    if (passLength < 6) {
                        setErrorState(signinPasswordView);
                        Toast.makeText(this, R.string.validation_exception_short_pass, Toast.LENGTH_SHORT).show();
                    } else {
                        if (emailStr1.length() == 0) {
                            setErrorState(signinEmailView);
                            Toast.makeText(this, R.string.validation_exception_wrong_email_field_is_empty, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.signup_email:
                    setNormalState(signupEmailView);
                    setNormalState(signupPasswordView);
                    String emailStr2 = signupEmailView.getText().toString().replaceAll(" ", "");

                    if (TextUtils.isEmpty(emailStr2)) {
                        setErrorState(signupEmailView);
                        Toast.makeText(this, R.string.validation_exception_wrong_email_field_is_empty, Toast.LENGTH_SHORT).show();
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr2).matches()) {
                        Toast.makeText(this, R.string.validation_exception_wrong_email_address, Toast.LENGTH_SHORT).show();
                        setErrorState(signupEmailView);
                    }            
                    break;
                }
                // The new field becomes the one to validate on the next move, so each field is
                // checked once per departure.
                storedFocus = newFocus;
            }
        }
    }
}
