/*
 * Drives the whole app under Robolectric. Each test starts the real launcher against a local
 * content server serving test stubs, waits for the intent that opens MainActivity, and then works
 * the lists, detail screen, downloads, favourites, dialogs, reminder alarm and ads through
 * shadows. The worker threads that load the catalogue, pictures and files are awaited by polling
 * the main looper in waitFor. State shared between helpers lives in fields: shownInterstitials
 * counts opened ads, and detail holds the last detail screen so reopen can start it again with the
 * same intent.
 */
package com.solritix.lucky.block;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.smarteist.autoimageslider.SliderLayout;
import com.solritix.lucky.block.activity.MainActivity;
import com.solritix.lucky.block.activity.ModOrMapDetailActivity;
import com.solritix.lucky.block.activity.SplashActivity;
import com.solritix.lucky.block.ads.AdmobAdsHelper;
import com.solritix.lucky.block.dataBase.DBReader;
import com.solritix.lucky.block.items.MoreLinkItem;
import com.solritix.lucky.block.receivers.NotificationReceiver;
import com.yandex.metrica.YandexMetrica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import contentserver.ContentServer;

/** Each job of the app, driven from its launcher with the content server replacement running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppTest {
    /**
     * Both storage permissions in the order LoadingAdapter requests them, used to grant them or to
     * answer request 200.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Raised only by the ad listener that startApp installs.
     */
    private int shownInterstitials;
    private ModOrMapDetailActivity detail;

    @Before
    public void resetAppState() throws Exception {
        // The server listens on the same resource host the app reads, so the catalogue, pictures
        // and files come from the stubs that assertDownloaded compares against.
        ContentServer.start(app.getString(R.string.ip_server));
        // Static fields outlive a test in the same JVM; without this reset, a count left over from
        // an earlier test would let interstitials show.
        AdmobAdsHelper.countActivity = 0;
        // The static suggested-app list is cleared so no test inherits links set by another.
        MainActivity.appLinksForAds = null;
    }

    /** The MainActivity that the launcher opens once the catalogue is loaded. */
    private ActivityController<MainActivity> startApp() {
        // setup runs create, start and resume, so the catalogue thread starts at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Returns once the interstitial has loaded and the launcher has started MainActivity, or
        // fails after 400 polls.
        Intent main = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        // This listener replaces the helper's after the first load. It reloads on close the same
        // way and also counts opens, but it has no onAdLoaded, so later loads no longer call the
        // launcher's listener.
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
        // The recorded intent carries "splash" and "args", which the tabs read.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** The detail screen that a tap on the first mod of the mods tab opens. */
    private ModOrMapDetailActivity openFirstMod(MainActivity main) {
        tab(main, "mapDetails2").getChildAt(0).performClick();
        // Robolectric only records started intents, so the recorded one is built into a real
        // detail activity here.
        return detail = Robolectric.buildActivity(ModOrMapDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * A new detail screen for the same mod. Favourites and preferences carry over through storage,
     * not through the old instance.
     */
    private ModOrMapDetailActivity reopen() {
        return Robolectric.buildActivity(ModOrMapDetailActivity.class, detail.getIntent()).setup().get();
    }

    private static RecyclerView tab(MainActivity main, String name) {
        // Idling runs pending fragment transactions so the tab views exist before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Fragments without arguments are skipped rather than failing on getString.
            if (fragment.getArguments() != null && name.equals(fragment.getArguments().getString("name"))) {
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no tab " + name);
    }

    private static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until value gives something other than null or false. */
    private static <T> T waitFor(Supplier<T> value) {
        // 400 rounds of 25 ms cap the wait at about ten seconds of sleep plus idle time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Boolean.FALSE counts as not ready, so a boolean condition such as both drawables
            // being loaded keeps polling while it is false.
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

    @Test
    public void appStartsFromLauncherWithBothTabsBannerAndInterstitial() {
        MainActivity main = startApp().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.tab_name_favorite), tabs.getTabAt(1).getText());
        // One child in adView means a banner view was attached.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.adView)).getChildCount());
        // Starting the app should open exactly one interstitial.
        assertEquals(1, shownInterstitials);
        YandexMetrica.reportEvent("test"); // throws unless MyApplication activated AppMetrica
        System.out.println("Tabs: " + tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText()
                + "; mods: " + texts(tab(main, "mapDetails2")) + "; favourites: " + texts(tab(main, "favorite")));
    }

    @Test
    public void modsTabListsTheCatalogueAndATapOpensTheMod() {
        MainActivity main = startApp().get();
        // Titles appear in catalogue order from the stub.
        assertEquals(Arrays.asList("Race Track", "Sky Islands"), texts(tab(main, "mapDetails2")));
        assertEquals("Race Track", ((TextView) openFirstMod(main).findViewById(R.id.textNamePack)).getText().toString());
    }

    @Test
    public void favouritesTabShowsAChangeMadeOnTheDetailScreenAfterBackOrUp() {
        ActivityController<MainActivity> main = startApp();
        assertEquals(0, tab(main.get(), "favorite").getChildCount());
        openFirstMod(main.get());
        // The main screen is stopped while the detail screen is in front and restarted afterwards,
        // as on a real return, so its restart is what must bring the favourites tab up to date.
        main.pause().stop();
        detail.findViewById(R.id.floatingActionButton).performClick();
        detail.onBackPressed();
        main.restart().resume();
        assertEquals(Collections.singletonList("Race Track"), texts(tab(main.get(), "favorite")));

        // The second round leaves by Up instead of Back; the mod is already a favourite, so this
        // click removes it.
        main.pause().stop();
        ModOrMapDetailActivity up = reopen();
        up.findViewById(R.id.floatingActionButton).performClick();
        shadowOf(up).clickMenuItem(android.R.id.home);
        main.restart().resume();
        assertEquals(0, tab(main.get(), "favorite").getChildCount());
    }

    @Test
    public void rateFromMenuClosesOnStarsOneToFourAndOpensTheWebStorePageOnFive() {
        MainActivity main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.action_rate_app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.star4).performClick();
        assertFalse(dialog.isShowing());
        // Stars one to four must store -1; the rate-prompt test below shows that -1 stops the
        // prompt from appearing again.
        assertEquals(-1, app.getSharedPreferences("COUNT_TO_SHOW", 0).getInt("COUNT", 0));

        // Only a browser is there, no store app.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        // Only the web URL gets a resolver, and checkActivities makes starting any unresolvable
        // intent fail, so five stars must end on the browser page for the test to pass.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate_app);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.star5).performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void shareFromMenuOpensAChooserWithoutAStoragePermission() {
        MainActivity main = startApp().get();
        // Earlier recorded intents are dropped so the next one read is the share chooser.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the app name in guillemets and end with the package name.
        assertTrue(text, text.contains("«" + app.getString(R.string.app_name) + "»") && text.endsWith(app.getPackageName()));
    }

    @Test
    public void dailyReminderAlarmAtNineteenPostsTheStoredTexts() throws Exception {
        startApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Startup schedules exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Seconds since midnight: 19 × 3600 = 68400 means exactly 19:00:00.
        assertEquals(19 * 3600, at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The trigger must be the next 19:00, no more than one day ahead.
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // getReceiverInfo throws when the receiver is not declared, so this line checks the
        // manifest entry.
        app.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0);
        // Alarms do not fire in the test, so the saved broadcast is delivered by hand.
        new NotificationReceiver().onReceive(app, broadcast);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The receiver reads only "myNotify", so these equal texts show that startup stored the
        // resource strings there.
        assertEquals(app.getString(R.string.notification_head_text), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_body_text), notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap must open the same component the package manager reports as the launcher.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void detailShowsTitleDescriptionAndThePicturesFromTheServerOneAtATime() {
        openFirstMod(startApp().get());
        assertEquals("A race track with jumps and traps.", ((TextView) detail.findViewById(R.id.textDescriptionLoad)).getText().toString());
        SliderLayout slider = detail.findViewById(R.id.imageSlider);
        // The first stub mod has two pictures, one slider child each.
        assertEquals(2, slider.getChildCount());
        ImageView first = (ImageView) slider.getChildAt(0), second = (ImageView) slider.getChildAt(1);
        // Pictures load off the main thread, so the test polls until both drawables are set.
        waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
        // The decoded bitmap must be the stub picture, 40 pixels wide.
        assertEquals(40, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, second.getVisibility());
        // Two seconds of looper time must switch the visible picture from the first to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheModWithItsHeart() {
        openFirstMod(startApp().get());
        FloatingActionButton favorite = detail.findViewById(R.id.floatingActionButton);
        favorite.performClick();
        assertEquals(R.drawable.heart_red, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        // The table ignores a repeated id, so a single "101" after this add proves the button had
        // already stored it.
        new DBReader(app).addModsAndMaps("101");
        assertArrayEquals(new String[]{"101"}, new DBReader(app).viewFavoriteModsAndMaps());

        favorite = reopen().findViewById(R.id.floatingActionButton);
        // The reopened screen must read the favourite state from storage to show the red heart.
        assertEquals(R.drawable.heart_red, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertEquals(R.drawable.heart_for_floating_button, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        assertEquals(0, new DBReader(app).viewFavoriteModsAndMaps().length);
    }

    @Test
    public void instructionShowsOnceByItselfThenOnEachTapAndClosesOnItsImage() {
        openFirstMod(startApp().get());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        first.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(first.isShowing());

        ModOrMapDetailActivity again = reopen();
        // No new dialog on reopening: the automatic instruction appears only once.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        again.findViewById(R.id.imageInstruction).performClick();
        AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tapped != first && tapped.isShowing());
        tapped.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(tapped.isShowing());
    }

    /**
     * Resetting toasts first lets assertDownloaded wait for the toast of this tap alone.
     */
    private File tapFile(int row) {
        RecyclerView files = detail.findViewById(R.id.downloads_list);
        assertEquals(Arrays.asList("race.mcaddon", "race_map.mcworld"), texts(files));
        ShadowToast.reset();
        files.getChildAt(row).performClick();
        // The expected path follows LoadingAdapter: the Downloads folder plus the row text.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), texts(files).get(row));
    }

    private void assertDownloaded(File file) throws Exception {
        // The download posts its toast from a worker thread, so the test waits for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.file_saved, file.getPath()), ShadowToast.getTextOfLatestToast());
        // The saved file must match the stub byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/ftp/addons/101", file.getName()).toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileRowDownloadsAfterThePermissionAndARefusalShowsDenied() throws Exception {
        openFirstMod(startApp().get());
        File file = tapFile(1);
        // Permission is not granted by default, so the tap must have asked with code 200.
        assertEquals(200, shadowOf(detail).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED; the grant below must resume the
        // parked download of row 1.
        detail.onRequestPermissionsResult(200, STORAGE, new int[]{-1, -1});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        detail.onRequestPermissionsResult(200, STORAGE, new int[]{0, 0});
        assertDownloaded(file);

        // With permission granted, a tap downloads at once without asking.
        shadowOf(app).grantPermissions(STORAGE);
        assertDownloaded(tapFile(0));
    }

    @Test
    public void ratePromptAfterADownloadFollowsItsCounterAndItsStars() throws Exception {
        openFirstMod(startApp().get());
        SharedPreferences counter = app.getSharedPreferences("COUNT_TO_SHOW", 0);
        AlertDialog instruction = ShadowAlertDialog.getLatestAlertDialog();
        // Starting at 2, one download lowers the counter to 1 and shows no rate dialog; the latest
        // dialog is still the instruction.
        counter.edit().putInt("COUNT", 2).commit();
        shadowOf(app).grantPermissions(STORAGE);
        assertDownloaded(tapFile(0));
        assertEquals(1, counter.getInt("COUNT", 0));
        assertSame(instruction, ShadowAlertDialog.getLatestAlertDialog());

        // At 0 the next download must show the rate prompt.
        counter.edit().putInt("COUNT", 0).commit();
        assertDownloaded(tapFile(0));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.findViewById(R.id.star4).performClick();
        assertFalse(rate.isShowing());
        assertEquals(-1, counter.getInt("COUNT", 0));
        detail.createRateAppDialog();
        // After -1 a direct call opens no new dialog.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());

        counter.edit().putInt("COUNT", 0).commit();
        detail.createRateAppDialog();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.star5).performClick();
        // checkActivities is off in this test, so the market: link is recorded as started.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void suggestedAppButtonShowsALinkAndOpensItsStorePageButNotThisApp() {
        openFirstMod(startApp().get());
        String text = ((TextView) detail.findViewById(R.id.tvAds)).getText().toString();
        detail.findViewById(R.id.btnAds).performClick();
        String page = shadowOf(detail).getNextStartedActivity().getDataString();
        // Either stub link may be picked, so the test accepts both matching pairs.
        assertTrue(text.equals("Try our skins catalogue") && page.equals("market://details?id=com.example.skins")
                || text.equals("Try our maps catalogue") && page.equals("market://details?id=com.example.maps"));

        // A list holding only this app's own package must hide the button; a null list must hide
        // it too.
        MainActivity.appLinksForAds = new ArrayList<>(Collections.singletonList(new MoreLinkItem("This app", app.getPackageName())));
        assertEquals(View.GONE, reopen().findViewById(R.id.btnAds).getVisibility());
        MainActivity.appLinksForAds = null;
        assertEquals(View.GONE, reopen().findViewById(R.id.btnAds).getVisibility());
    }

    @Test
    public void leavingByBackOrUpShowsTheInterstitialOnlyWhileAnActivityIsStarted() {
        openFirstMod(startApp().get());
        detail.onBackPressed();
        // Back from the detail screen adds one open to the one from startup.
        assertEquals(2, shownInterstitials);
        ModOrMapDetailActivity up = reopen();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(3, shownInterstitials);

        // Only create runs below, so the count stays at 0 and Back must show nothing.
        AdmobAdsHelper.countActivity = 0; // as when every activity of the app is stopped
        Robolectric.buildActivity(ModOrMapDetailActivity.class, detail.getIntent()).create().get().onBackPressed();
        assertEquals(3, shownInterstitials);
    }
}
