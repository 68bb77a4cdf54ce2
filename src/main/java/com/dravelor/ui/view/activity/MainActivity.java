package com.dravelor.ui.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.yalantis.ucrop.UCrop;
import com.dravelor.R;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.lightcycle.matchinggame.MatchingGameCycle;
import com.dravelor.ui.base.LocationPresenter;
import com.dravelor.ui.base.MainTabsLightCycle;
import com.dravelor.ui.contract.LocationContract;
import com.dravelor.ui.view.lightcycle.dialog.NoInternetLightCycle;
import com.dravelor.ui.view.lightcycle.profile.ProfileCycle;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;
import com.dravelor.utils.prefs.TestUserPrefs;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * The main screen: five tabs (profile, own articles, game, marketplace, matches) and the dialog
 * shown while offline.
 */
public class MainActivity extends LightCycleAppCompatActivity<MainActivity> implements LocationContract.LocationView {

    /**
     * Index of the tab the screen opens on, from the "startPage" extra.
     */
    public int startPage;

    // Light Cycle OOP Magic
    MainTabsLightCycle tabsCycle;
    NoInternetLightCycle noInternetCycle = new NoInternetLightCycle();

    private ProfileCycle profileCycle;

    /**
     * A guest who logged in to an account still has the guest's user id stored (a sign-up clears
     * it). The guest's articles, likes and matches are handed to the account.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TestUserPrefs prefs = new TestUserPrefs(this);
        if (!prefs.isTest() && prefs.getUserId() != null) {
            LocationPresenter presenter = new LocationPresenter();
            presenter.attachView(this);
            presenter.transferTestUserData(prefs.getUserId());
        }
    }

    @Override
    protected void setActivityContentView() {
        // The tabs cycle takes its first tab from startPage when it is built. A start without the
        // extra, as from the splash, opens the game.
        startPage = getIntent().getIntExtra("startPage", 2);
        setContentView(R.layout.activity_main);
        tabsCycle = new MainTabsLightCycle(this);
    }

    public MainTabsLightCycle getStartPageController() {
        return tabsCycle;
    }

    public void setProfileCycle(ProfileCycle profileCycle) {
        this.profileCycle = profileCycle;
    }

    /**
     * The pages' cycles start their requests from this activity. Item details opened from the game
     * (9951) answer with a like or dislike of the top card, a new article (954) has the game reload; the profile's gallery, camera, crop,
     * background and place picker results go to the profile cycle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9951 && resultCode == 9952) {
            EventBus.getDefault().post(new MessageEvent(EventType.PERFORM_LIKE, -1));
        } else if (requestCode == 9951 && resultCode == 9953) {
            EventBus.getDefault().post(new MessageEvent(EventType.PERFORM_DISLIKE, -1));
        } else if (resultCode == 954) {
            MatchingGameCycle.setNeedsReload(true);
        } else if (resultCode == RESULT_OK && profileCycle != null) {
            switch (requestCode) {
                case 3:
                    profileCycle.handleCropResult(data);
                    break;
                case 5:
                    profileCycle.startCropFromCamera();
                    break;
                case UCrop.REQUEST_CROP:
                    profileCycle.uploadImage(UCrop.getOutput(data));
                    break;
                case 888:
                    uploadBackground(data.getData());
                    break;
                case 110:
                    Place place = PlacePicker.getPlace(this, data);
                    LocationPresenter presenter = new LocationPresenter();
                    presenter.attachView(this);
                    presenter.saveHomeLocation(place.getLatLng().latitude, place.getLatLng().longitude, place.getAddress());
                    break;
            }
        }
    }

    private void uploadBackground(Uri uri) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] bytes = stream.toByteArray();
            // The last argument reaches the upload as the file's length.
            profileCycle.uploadBackground(new ByteArrayInputStream(bytes), bytes, bytes.length);
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "Fehler beim Öffnen der Datei!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTestUserDataTransferred() {
        new TestUserPrefs(this).setUserId(null);
    }

    @Override
    public void showError(int messageId) {
        runOnUiThread(() -> Toast.makeText(this, messageId, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onHomeLocationSaved() {
        // The picked home town is stored; the profile shows its locality.
        profileCycle.setLocation(KinveyService.getInstance().getHomeLocality());
    }
}
