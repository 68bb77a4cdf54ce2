/*
 * Lightcycle for IntroductionActivity that turns the intro buttons into the login dialog, the
 * sign-up dialog, a Facebook login or a test-user login, and handles the presenter's callbacks by
 * updating TestUserPrefs and opening MainActivity. onCreate has to run before any click or
 * callback, because init stores the activity, binds the views, attaches a LoginPresenter with this
 * object as its view and registers the Facebook callback on a new CallbackManager. The progress
 * overlay is shared state: showProgress adds it to root and hideProgress takes it out again.
 */
package com.dravelor.ui.view.lightcycle.introduction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.ui.base.LoginPresenter;
import com.dravelor.ui.contract.FacebookConnectContract;
import com.dravelor.ui.view.activity.IntroductionActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.utils.prefs.OnboardingPrefs;
import com.dravelor.utils.prefs.TestUserPrefs;

import java.util.Arrays;
import java.util.UUID;

public class IntroductionCycle extends DefaultActivityLightCycle implements FacebookConnectContract.FacebookConnectView {

    private CallbackManager callbackManager;
    private FacebookConnectContract.FacebookConnectPresenter presenter;
    private IntroductionActivity activity;

    /**
     * Filled by ButterKnife.bind in init; the progress overlay is inflated into it and removed
     * from it by index.
     */
    @BindView(R.id.activity_introduction) ViewGroup root;

    /**
     * Clears the activity's collage before the dialog opens and passes on the activity's
     * back-press setting.
     */
    @OnClick(R.id.btn_login) void navigateToLoginScreen() {
        activity.getCollage().reset();

        LoginDialog dialog = new LoginDialog(activity, activity.isReturnOnBackPress());
        dialog.showLoginDialog();
    }

    @OnClick(R.id.btn_signup) void navigateToSignupScreen() {
        activity.getCollage().reset();

        SignUpCycle signUpCycle = new SignUpCycle(activity, activity.isReturnOnBackPress());
        signUpCycle.showSignUpDialog();
    }

    /**
     * Only starts the Facebook flow; its result reaches the callback registered in init.
     */
    @OnClick(R.id.btn_fblogin) void triggerFacebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    @OnClick(R.id.intro_test) void navigateToTestScreen() {
        // A logged-in test user needs no new login, so the intro screen simply closes; anyone else
        // gets the overlay and a fresh test-user login through the presenter.
        if (presenter.isLoggedIn() && new TestUserPrefs(activity).isTest()) {
            activity.finish();
            return;
        }

        showProgress();
        presenter.loginTestUser();
    }

    /**
     * Copies a drawable's bitmap into a new bitmap of the same size and config, painted as a
     * rounded rectangle filled through a BitmapShader of the source, so only the corners are cut.
     * The drawable has to be a BitmapDrawable, or the cast throws ClassCastException.
     */
    @NonNull
    static Bitmap makeRounded(Activity activity, int drawable) {
        Bitmap sourceBitmap = ((BitmapDrawable) activity.getResources().getDrawable(drawable)).getBitmap();
        Bitmap targetBitmap = Bitmap.createBitmap(
                sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(targetBitmap);
        Paint shaderPaint = new Paint();
        shaderPaint.setAntiAlias(true);
        shaderPaint.setShader(
                new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF shaderRectF = new RectF(0.0f, 0.0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // The radius is in pixels of the bitmap, not dp, so a 10-pixel corner looks smaller on a
        // larger image.
        float cornerSize = 10;
        canvas.drawRoundRect(shaderRectF, cornerSize, cornerSize, shaderPaint);
        return targetBitmap;
    }

    private void showProgress() {
        // Posted to the UI thread so it works from any thread; inflating with root as parent
        // appends the overlay as root's last child.
        activity.runOnUiThread(() -> activity.getLayoutInflater().inflate(R.layout.overlay_progress_indicator, root));
    }

    private void openMainScreen() {
        Intent main = new Intent(activity, MainActivity.class);

        // The LOGIN flag with page 0 marks this path; onTestUserLoggedIn opens page 2 without the
        // flag.
        main.putExtra("LOGIN", true);
        main.putExtra("startPage", 0);

        activity.startActivity(main);
        activity.finish();
    }

    @Override
    public void hideProgress() {
        // Removes the progress overlay added by showProgress()
        activity.runOnUiThread(() -> root.removeViewAt(1));
    }

    @Override
    public void showError(int message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void init(IntroductionActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        ButterKnife.bind(this, activity);

        presenter = new LoginPresenter();
        presenter.attachView(this);

        // ADJUST_NOTHING keeps the intro layout from resizing or panning when the keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Shows the overlay before handing the token on; cancel and error below do
                // nothing, so no overlay is added on those paths.
                showProgress();
                AccessToken accessToken = loginResult.getAccessToken();
                presenter.onFacebookLoginResult(accessToken);
            }

            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException exception) {}
        });
    }

    @Override
    public void onCreate(Object o, Bundle savedInstanceState) {
        // The host must be an IntroductionActivity, or the cast throws.
        init((IntroductionActivity) o, savedInstanceState);
    }

    @Override
    public void saveTestUser(String userId) {
        TestUserPrefs prefs = new TestUserPrefs(activity);

        // Each call stores a fresh random GUID, replacing any earlier one, together with the test
        // flag and the given user id.
        prefs.setGuid(UUID.randomUUID().toString());
        prefs.setTest(true);
        prefs.setUserId(userId);
    }

    @Override
    public void onFacebookLoggedIn() {
        // Clearing the test flag keeps navigateToTestScreen from treating this Facebook user as a
        // logged-in test user.
        new TestUserPrefs(activity).setTest(false);
        openMainScreen();
    }

    @Override
    public void onTestUserLoggedIn() {
        Intent lobbyIntent = new Intent(activity, MainActivity.class);
        lobbyIntent.putExtra("startPage", 2);
        activity.startActivity(lobbyIntent);
        activity.finish();
    }

    @Override
    public void onPreviousUserReplaced() {
        // Replacing a signed-in user clears all onboarding prefs and leaves test mode.
        new OnboardingPrefs(activity).clearAll();
        new TestUserPrefs(activity).setTest(false);
    }
}
