package com.solritix.lucky.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solritix.lucky.block.activity.MainActivity;
import com.solritix.lucky.block.activity.ModOrMapDetailActivity;
import com.solritix.lucky.block.items.MapItem;
import com.solritix.lucky.block.receivers.NotificationReceiver;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class MainScreenTest extends AppTestBase {
    @Test
    public void appStartsFromLauncherWithBothTabsBannerAndInterstitial() {
        MainActivity main = startApp().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.tab_name_mods), tabs.getTabAt(0).getText());
        assertEquals(app.getString(R.string.tab_name_favorite), tabs.getTabAt(1).getText());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.adView)).getChildCount());
        assertEquals(1, shownInterstitials);
        assertEquals(2, MainActivity.appLinksForAds.size());
        YandexMetrica.reportEvent("test"); // throws unless MyApplication activated AppMetrica
        System.out.println("Tabs: " + tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText()
                + "; mods: " + texts(tab(main, "mapDetails2")) + "; favourites: " + texts(tab(main, "favorite")));
    }

    @Test
    public void modsTabListsTheCatalogueAndATapOpensTheMod() {
        MainActivity main = startApp().get();
        assertEquals(Arrays.asList("Race Track", "Sky Islands"), texts(tab(main, "mapDetails2")));
        tab(main, "mapDetails2").getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ModOrMapDetailActivity.class.getName(), detail.getComponent().getClassName());
        MapItem mod = detail.getBundleExtra(ModOrMapDetailActivity.EXTRA_MAP_DETAIL)
                .getParcelable(ModOrMapDetailActivity.EXTRA_MAP_DETAIL);
        assertEquals("102", mod.getId());
    }

    @Test
    public void favouritesTabShowsAChangeMadeOnTheDetailScreenAfterBack() {
        ActivityController<MainActivity> main = startApp();
        assertEquals(0, tab(main.get(), "favorite").getChildCount());
        ModOrMapDetailActivity detail = openFirstMod(main.get()).get();
        main.pause().stop();
        detail.findViewById(R.id.floatingActionButton).performClick();
        detail.onBackPressed();
        main.restart().resume();
        assertEquals(Collections.singletonList("Race Track"), texts(tab(main.get(), "favorite")));
    }

    @Test
    public void rateFromMenuClosesOnStarsOneToFourAndOpensTheWebStorePageOnFive() {
        MainActivity main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.action_rate_app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.star4).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(-1, app.getSharedPreferences("COUNT_TO_SHOW", Context.MODE_PRIVATE).getInt("COUNT", 0));

        // No app handles market:, so the store's web page opens.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate_app);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.star5).performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareFromMenuAsksForThePermissionThenOpensAChooser() {
        MainActivity main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.action_share);
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).clearNextStartedActivities();
        int denied = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(200, main.PERMISSIONS_STORAGE, new int[]{denied, denied});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(main.PERMISSIONS_STORAGE);
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("«" + app.getString(R.string.app_name) + "»") && text.endsWith(app.getPackageName()));
    }

    @Test
    public void dailyReminderAlarmAtNineteenPostsTheStoredTexts() throws Exception {
        startApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        app.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0);
        new NotificationReceiver().onReceive(app, broadcast);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_head_text), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_body_text), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), open.getComponent());
    }
}
