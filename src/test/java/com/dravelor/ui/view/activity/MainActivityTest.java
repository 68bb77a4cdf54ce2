package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dravelor.R;
import com.dravelor.ui.view.fragment.ownarticles.OwnArticlesImplicitUserFragment;
import com.dravelor.utils.prefs.TestUserPrefs;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    private void start(int page) {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startPage", page)).setup().get();
    }

    private Fragment tab(int position) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        Backend.signUp("ida", "abc12!", new User());
        start(2);

        for (int position = 0; position < 5; position++) {
            Fragment page = tab(position);
            assertEquals(position, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
            assertTrue(page.getUserVisibleHint());
            assertNotNull(page.getView());
        }
    }

    @Test
    public void aGuestIsSentToTheIntroductionFromTheProfileAndPromptedOnOwnArticles() throws Exception {
        Backend.login(null, null);
        new TestUserPrefs(RuntimeEnvironment.getApplication()).setTest(true);
        start(2);

        tab(0);
        assertEquals(IntroductionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        Fragment prompt = tab(1);
        assertTrue(prompt instanceof OwnArticlesImplicitUserFragment);
        prompt.getView().findViewById(R.id.item_list_login_or_signup).performClick();
        assertEquals(IntroductionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheNoInternetQuoteAfterTwoSeconds() throws Exception {
        Backend.signUp("jule", "abc12!", new User());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(2);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(" \"Einst lebten wir auf dem Land, dann in Städten und von jetzt an im Netz.\"",
                ((TextView) dialog.findViewById(R.id.no_internet_quote)).getText().toString());
    }
}
