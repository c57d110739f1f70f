/*
 * Runs the main screen: a banner ad, a toolbar with rate and share menu actions, and a tab pager
 * holding two ModsMapsFragment pages. Each onCreate stores the notification texts and schedules a
 * daily 19:00 alarm broadcast to NotificationReceiver. When the launching intent carries
 * recommended app links, onCreate saves them in a static list that ModOrMapDetailActivity reads.
 * Favorites changed on the detail screen come back through the static vpIsUpdate flag, which
 * onResume clears before forcing the pager to rebuild its fragment pages. Storage permission
 * requests use request code 200, and a granted result resumes the share listener stored by
 * getPermission.
 */
package com.solritix.lucky.block.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solritix.lucky.block.R;
import com.solritix.lucky.block.ads.AdmobAdsHelper;
import com.solritix.lucky.block.fragments.ModsMapsFragment;
import com.solritix.lucky.block.items.MoreLinkItem;
import com.solritix.lucky.block.receivers.NotificationReceiver;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Both permissions are requested together when write access is missing. The order matters,
     * because onRequestPermissionsResult looks only at grantResults[0], which answers the read
     * permission listed first.
     */
    public String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Static so it outlives this instance and ModOrMapDetailActivity can read it. It is null until
     * a launch intent supplies the args bundle, and a later launch without that bundle keeps the
     * earlier list.
     */
    public static ArrayList<MoreLinkItem> appLinksForAds;
    /**
     * Kept as a field because the star listeners are created before the dialog exists. They read
     * the field at click time, after create() has assigned it.
     */
    AlertDialog dialogRateApp;
    private AdView mAdBanner;
    /**
     * Static so the detail activity can set it without a reference to this activity. onResume
     * resets it to false before refreshing, so one change causes exactly one refresh.
     */
    public static boolean vpIsUpdate = false;//если сменился статус добавления избранного - это пэ вэ обновляет адаптер

    /**
     * Remembered between getPermission and the asynchronous permission result, so the share can
     * still run once access is granted.
     */
    sharingInterfaceListener sharingListener;

    /**
     * Together with onStop, this keeps the shared AdmobAdsHelper counter balanced: each start adds
     * one and each stop removes one.
     */
    @Override
    protected void onStart() {
        AdmobAdsHelper.countActivity++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        AdmobAdsHelper.countActivity--;
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a launch flagged with the splash extra shows an interstitial here. The helper's
        // interListener is cleared first, so no listener left from an earlier screen is used.
        if (getIntent().getBooleanExtra("splash", false)) {
            AdmobAdsHelper.interListener = null;
            AdmobAdsHelper.showInterstitial(this);
        }
        setContentView(R.layout.activity_main);
        mAdBanner = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdBanner.loadAd(adRequest);
        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, because the tabs take their titles
        // from the adapter's getPageTitle.
        setupFragmentsInVP(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Runs on every creation, including recreation after a configuration change. The alarm is
        // therefore set again each time, with a freshly made pending intent.
        runNotify();
        //получаю приложения которые могут быть рекомендуемы
        Bundle extras = getIntent().getBundleExtra("args");
        if (extras != null) {
            appLinksForAds = extras.getParcelableArrayList("appLinksForAds");
        }
    }


    /**
     * Keeps fragments and tab titles in two parallel lists. addNewFrag appends to both, so index i
     * always pairs a page with its title, and getCount matches both sizes.
     */
    static class MyCustomVPAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mStrText = new ArrayList<>();

        public MyCustomVPAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mStrText.get(position);
        }

        public void addNewFrag(Fragment fragment, String text) {
            mFragments.add(fragment);
            mStrText.add(text);
        }

        //чтоб работал с добавлением и удалением элементов
        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE for ModsMapsFragment pages makes notifyDataSetChanged remove and
            // re-add those pages, so their views are created again. Any other page type would be
            // left in place.
            if (object instanceof ModsMapsFragment) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_rate_app) {
            // The COUNT value in COUNT_TO_SHOW is the same counter that createRateAppDialog on the
            // detail screen uses. Writing -1 here stops that automatic prompt, since it shows only
            // at zero and counts down only above zero.
            final SharedPreferences mSettings = getSharedPreferences("COUNT_TO_SHOW", Context.MODE_PRIVATE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_rate_app, null);
            ImageView[] imageViews = {view.findViewById(R.id.star1), view.findViewById(R.id.star2),
                    view.findViewById(R.id.star3), view.findViewById(R.id.star4), view.findViewById(R.id.star5)};
            // There are five stars. Indexes 0 to 3 only record that the user rated and close the
            // dialog; the last star, index 4, also opens the store page for this package.
            for (int i = 0; i < imageViews.length; i++) {
                if (i != imageViews.length - 1) {
                    imageViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogRateApp.dismiss();
                            SharedPreferences.Editor editor = mSettings.edit();
                            //рейт поставлен - оставляю юзера "на покое.." еще несколько проб и юзер забудет
                            editor.putInt("COUNT", -1);
                            editor.apply();
                        }
                    });
                } else {
                    imageViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putInt("COUNT", -1);
                            editor.apply();
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY keeps the store screen out of the back stack.
                            // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own, apart
                            // from this app.
                            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(rateIntent);
                            } catch (ActivityNotFoundException e) {
                                // If no app handles the market scheme, the same store page is
                                // opened through its web address instead.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            dialogRateApp.dismiss();
                        }
                    });
                }
            }
            builder.setView(view);
            dialogRateApp = builder.create();
            dialogRateApp.show();
            // Returns true so the rate event counts as handled. The share branch instead falls
            // through to the superclass result.
            return true;
        } else if (id == R.id.action_share) {
            try {
                // Sharing plain text needs no storage permission, so the share runs at once.
                new sharingInterfaceListener() {
                    @Override
                    public void onClickShare(Context context) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The shared text is built in order: the first description string, the app
                        // name in «» followed by a full stop, a space, the second description
                        // string, and finally the package name appended directly.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share_description1) +
                                "«" + context.getResources().getString(R.string.app_name) + "»." +
                                " " + getString(R.string.app_share_description2) + context.getPackageName());
                        intent.setType("text/plain");
                        // A chooser makes the user pick the target app each time rather than using
                        // a stored default.
                        context.startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    }
                }.onClickShare(this);
            } catch (ActivityNotFoundException e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //устанавливаю будильник для ежедневных запланированных уведомлений
    private void runNotify() {
        // Title and body are rewritten on each run, so the stored texts always follow the current
        // string resources, for example after a language change.
        SharedPreferences prefs = getSharedPreferences("myNotify", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("title_notify", getResources().getString(R.string.notification_head_text));
        editor.putString("description_notify", getResources().getString(R.string.notification_body_text));
        editor.apply();
        Calendar alarmStartTime = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        // Aims at 19:00:00 today, and moves one day later if that moment has passed. Example: at
        // 20:30 the first alarm is tomorrow at 19:00; at 18:00 it is today at 19:00.
        alarmStartTime.set(Calendar.HOUR_OF_DAY, 19);
        alarmStartTime.set(Calendar.MINUTE, 0);
        alarmStartTime.set(Calendar.SECOND, 0);

        if (now.after(alarmStartTime)) {
            // значит когда создан будильник время уже прошло, поэтому переношу на сутки
            alarmStartTime.add(Calendar.DATE, 1);
        }
        final Intent alarmIntent = new Intent(MainActivity.this, NotificationReceiver.class);
        // Uses request code 0 with FLAG_CANCEL_CURRENT. Each call therefore cancels the previous
        // matching pending intent and creates a new one instead of reusing it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0,
                alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device. INTERVAL_DAY repeats every 24
        // hours from the start time.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Callback for an action that may need storage access. getPermission runs it either at once or
     * after the permission result arrives.
     */
    public interface sharingInterfaceListener {
        void onClickShare(Context context);
    }

    /**
     * On API 22 and lower, the listener runs directly. On API 23 and higher, it runs only if write
     * access is already granted; otherwise the request is sent and onRequestPermissionsResult runs
     * the listener later.
     */
    public void getPermission(sharingInterfaceListener sharingListener) {
        this.sharingListener = sharingListener;
        if (!sdkVerHigh22()) {//до версии 6 системное разрешение не запрашивается
            this.sharingListener.onClickShare(this);
        } else {
            if (getPermis(this)) {
                this.sharingListener.onClickShare(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only code 200, the code getPermis uses, is handled. An empty permissions array, as when
        // the request is cancelled, does nothing, and a denial shows a short toast.
        switch (requestCode) {
            case 200: {
                try {
                    if (permissions.length != 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            if (sharingListener != null) {
                                sharingListener.onClickShare(this);
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Resources.NotFoundException e) {
                }
            }
        }
    }

    /**
     * True for API 23 and higher, where storage permissions must be granted at run time.
     */
    public boolean sdkVerHigh22() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests both
     * storage permissions with code 200 and returns false, leaving the answer to
     * onRequestPermissionsResult.
     */
    public boolean getPermis(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    200
            );
            return false;
        }
        return true;
    }

    /**
     * Both tabs use the same fragment class, told apart by the name argument: mapDetails2 for the
     * first tab and favorite for the second. Pages are added in tab order.
     */
    private void setupFragmentsInVP(@NonNull ViewPager viewpager) {
        ModsMapsFragment mapsFragment = new ModsMapsFragment();
        Bundle args = new Bundle();
        args.putString("name", "mapDetails2");
        mapsFragment.setArguments(args);
        ModsMapsFragment favoriteFragment = new ModsMapsFragment();
        Bundle args2 = new Bundle();
        args2.putString("name", "favorite");
        favoriteFragment.setArguments(args2);
        MyCustomVPAdapter viewPagerAdapter = new MyCustomVPAdapter(getSupportFragmentManager());
        viewPagerAdapter.addNewFrag(mapsFragment, getString(R.string.tab_name_mods));
        viewPagerAdapter.addNewFrag(favoriteFragment, getString(R.string.tab_name_favorite));
        viewpager.setAdapter(viewPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //убираю из избранного и возвращаюсь назад
        if (vpIsUpdate) {
            // Cleared before refreshing, so a later resume without a new change does not rebuild
            // the pages again.
            vpIsUpdate = false;
            updateFragmentsInVPAdapter();
        }
    }

    //для обновления данных (после) добавления карты/мода в избранное
    public void updateFragmentsInVPAdapter() {
        // Looks the pager up again rather than keeping a field. This relies on setupFragmentsInVP
        // having set the adapter, which onCreate does before any resume.
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_menu, menu);
        return true;
    }
}
