package com.solritix.lucky.block;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.solritix.lucky.block.activity.MainActivity;
import com.solritix.lucky.block.activity.ModOrMapDetailActivity;
import com.solritix.lucky.block.activity.SplashActivity;
import com.solritix.lucky.block.ads.AdmobAdsHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import contentserver.ContentServer;

/** Starts the content server replacement and drives the app as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected int shownInterstitials;

    @Before
    public void resetAppState() throws Exception {
        ContentServer.start(app.getString(R.string.ip_server));
        AdmobAdsHelper.countActivity = 0;
        MainActivity.appLinksForAds = null;
        MainActivity.vpIsUpdate = false;
    }

    /** The MainActivity that the launcher opens once the catalogue is loaded. */
    protected ActivityController<MainActivity> startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        countInterstitials();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    protected void countInterstitials() {
        AdmobAdsHelper.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                shownInterstitials++;
            }

            @Override
            public void onAdClosed() {
                AdmobAdsHelper.interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /** The detail screen that a tap on the first mod of the mods tab opens. */
    protected ActivityController<ModOrMapDetailActivity> openFirstMod(MainActivity main) {
        tab(main, "mapDetails2").getChildAt(0).performClick();
        return Robolectric.buildActivity(ModOrMapDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    protected static RecyclerView tab(MainActivity main, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            Bundle args = fragment.getArguments();
            if (args != null && name.equals(args.getString("name"))) {
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no tab " + name);
    }

    protected static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until value gives something other than null or false. */
    protected static <T> T waitFor(Supplier<T> value) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
