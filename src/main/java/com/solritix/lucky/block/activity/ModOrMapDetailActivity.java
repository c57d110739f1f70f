/*
 * Shows one mod or map passed in the launching intent. The screen has an auto-scrolling image
 * slider, title and description, a download list through LoadingAdapter, a favorite button backed
 * by DBReader, and a button promoting a random app from MainActivity.appLinksForAds. The
 * instruction dialog opens automatically only on the first visit and on demand later. Toggling the
 * favorite flips replaceFavorite; leaving by back or up then sets MainActivity.vpIsUpdate so the
 * main pager rebuilds its pages, and both exits also show an interstitial. A rate prompt shares
 * the COUNT_TO_SHOW counter with the main screen's rate action.
 */
package com.solritix.lucky.block.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritix.lucky.block.R;
import com.solritix.lucky.block.adapter.LoadingAdapter;
import com.solritix.lucky.block.ads.AdmobAdsHelper;
import com.solritix.lucky.block.dataBase.DBReader;
import com.solritix.lucky.block.items.MapItem;
import com.solritix.lucky.block.items.MoreLinkItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.smarteist.autoimageslider.SliderLayout;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ModOrMapDetailActivity extends AppCompatActivity {
    /**
     * Used both as the intent extra key for the bundle and as the key of the parcelable MapItem
     * inside it. Callers must therefore nest the item under this same name twice.
     */
    public static final String EXTRA_MAP_DETAIL = "details_map_mod";
    MapItem mapsAndMod;
    SliderLayout sliderLayout;
    FloatingActionButton favoriteImage;
    AlertDialog rateAppDialog;
    AlertDialog instructionDialog;
    /**
     * Flips on each favorite click, so it is true only after an odd number of clicks. Two clicks
     * return the item to its first state and trigger no refresh.
     */
    boolean replaceFavorite = false;//для обновления адаптера во фрагменте

    public interface PermissionListener {
        void permissionResPositive();
    }

    /**
     * Must be set before a code-200 permission result reaches this activity.
     * onRequestPermissionsResult calls it without checking for null.
     */
    public PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod_or_map_detail);
        Bundle b = getIntent().getBundleExtra(EXTRA_MAP_DETAIL);
        // The launching intent must carry the bundle; without it, b is null and getParcelable
        // throws.
        mapsAndMod = b.getParcelable(EXTRA_MAP_DETAIL);
        sliderSetup();
        setUpAdsButton();
        //это диалоговое окно показывается единожды
        //SharedPreferences для хранения информации было ли оно показано
        createInstructionDialog();
        // The help button builds a new dialog on each tap and reassigns instructionDialog, so the
        // close button always dismisses the dialog it belongs to.
        findViewById(R.id.imageInstruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ModOrMapDetailActivity.this, R.style.PauseDialog);
                View view1 = getLayoutInflater().inflate(R.layout.dialog_instruction, null);
                view1.findViewById(R.id.imageCloseDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instructionDialog.dismiss();
                    }
                });
                builder.setView(view1);
                instructionDialog = builder.create();
                instructionDialog.show();
            }
        });
        TextView textNamePack = findViewById(R.id.textNamePack);
        textNamePack.setText(mapsAndMod.getTitleName());
        TextView textDescriptionLoad = findViewById(R.id.textDescriptionLoad);
        textDescriptionLoad.setText(mapsAndMod.getTextDescription());

        RecyclerView mRecyclerView = findViewById(R.id.downloads_list);
        LoadingAdapter loadingAdapter = new LoadingAdapter(this, mapsAndMod);
        mRecyclerView.setAdapter(loadingAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        favoriteImage = findViewById(R.id.floatingActionButton);
        final DBReader dbReader = new DBReader(this);
        // At start, the heart turns red if this item's id is already among the stored favorites.
        String[] list = dbReader.viewFavoriteModsAndMaps();
        if (Arrays.asList(list).contains(mapsAndMod.getId()))
            favoriteImage.setImageDrawable(getResources().
                    getDrawable(R.drawable.heart_red));

        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFavorite = !replaceFavorite;
                // Favorites are read again on each click, so whether to add or delete follows the
                // database, not the icon.
                String[] list = dbReader.viewFavoriteModsAndMaps();
                if (Arrays.asList(list).contains(mapsAndMod.getId())) {
                    dbReader.deleteModsAndMaps(mapsAndMod.getId());
                    favoriteImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.heart_for_floating_button));
                } else {
                    dbReader.addModsAndMaps(mapsAndMod.getId());
                    favoriteImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.heart_red));
                }
            }
        });

    }

    //если в базе приходят ссылки на другие приложения
    private void setUpAdsButton() {
        final LinearLayout btn = findViewById(R.id.btnAds);
        // The button is hidden when no links were received.
        if (MainActivity.appLinksForAds != null) {
            final ArrayList<MoreLinkItem> list = MainActivity.appLinksForAds;
            final TextView tvAds = findViewById(R.id.tvAds);
            Random rand = new Random();
            // Picks one entry at random, from 0 to size - 1, and uses that index for both the
            // label and the package name; for a list of 3, the index is 0, 1 or 2. nextInt throws
            // on 0, so the list must not be empty.
            int randomNumber = rand.nextInt(list.size());
            tvAds.setText(list.get(randomNumber).getText());
            final String nameBundle = list.get(randomNumber).getLink();
            // A link pointing to this app itself hides the button instead of promoting it.
            if (!nameBundle.equals(getPackageName())) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        try {
                            // Tries the store app through the market scheme first, and falls back
                            // to the web page when no activity handles that scheme.
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + nameBundle));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + nameBundle));
                            startActivity(intent);
                        }
                    }
                });
            } else {
                btn.setVisibility(View.GONE);
            }
        } else {
            btn.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onStart() {
        // Uses the same start/stop counting as MainActivity, so the shared AdmobAdsHelper counter
        // includes this screen while it is started.
        AdmobAdsHelper.countActivity++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        AdmobAdsHelper.countActivity--;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void createInstructionDialog() {
        // COUNT defaults to 0 when never written, so the dialog appears on the first visit. The
        // value -1 is stored right after showing the dialog, not when it closes, so it never shows
        // automatically again.
        SharedPreferences mSettings = getSharedPreferences("COUNT_INSTRUCTION", Context.MODE_PRIVATE);
        int count = mSettings.getInt("COUNT", 0);
        if (count == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ModOrMapDetailActivity.this, R.style.PauseDialog);
            View view = getLayoutInflater().inflate(R.layout.dialog_instruction, null);
            view.findViewById(R.id.imageCloseDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instructionDialog.dismiss();
                }
            });
            builder.setView(view);
            instructionDialog = builder.create();
            instructionDialog.show();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("COUNT", -1);
            editor.apply();

        }
    }


    /**
     * Shares the COUNT_TO_SHOW counter with the main menu's rate dialog. Zero shows the dialog, a
     * positive value only counts down by one per call, and -1 (stored after any star tap) stops it
     * for good. Example: starting at 2, the first call stores 1, the second stores 0, and the
     * third call shows the dialog.
     */
    public void createRateAppDialog() {
        final SharedPreferences mSettings = getSharedPreferences("COUNT_TO_SHOW", Context.MODE_PRIVATE);
        int count = mSettings.getInt("COUNT", 0);
        if (count == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ModOrMapDetailActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_rate_app, null);
            ImageView[] imageViews = {view.findViewById(R.id.star1), view.findViewById(R.id.star2),
                    view.findViewById(R.id.star3), view.findViewById(R.id.star4), view.findViewById(R.id.star5)};
            // Stars 0 to 3 only record the rating and close the dialog. The last star also opens
            // the store page, falling back to the web address.
            for (int i = 0; i < imageViews.length; i++) {
                if (i != imageViews.length - 1) {
                    imageViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rateAppDialog.dismiss();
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
                            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(rateIntent);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            rateAppDialog.dismiss();
                        }
                    });
                }
            }
            builder.setView(view);
            rateAppDialog = builder.create();
            rateAppDialog.show();
        } else if (count > 0) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("COUNT", count - 1);
            editor.apply();
        }
    }


    public void sliderSetup() {
        sliderLayout = findViewById(R.id.imageSlider);
        sliderLayout.setIndicatorAnimation(SliderLayout.Animations.SCALE);
        // The slider advances every 2 seconds and animates its indicator with a scale effect.
        sliderLayout.setScrollTimeInSec(2);

        ArrayList imagesLinks = mapsAndMod.getImagesLinks();
        for (int i = 0; i < imagesLinks.size(); i++) {
            SliderView sliderView = new SliderView(this);
            // Each image address joins the ip_server string, the fixed addons folder, the item's
            // id and the image file name. Images must therefore sit on the server in a folder
            // named after the id.
            sliderView.setImageUrl("http://" + getString(R.string.ip_server) + "/ftp/addons/" + mapsAndMod.getId() + "/" + imagesLinks.get(i));
            sliderView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            sliderLayout.addSliderView(sliderView);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The flag is set before finish so MainActivity sees it in its onResume. The interstitial
        // is requested while this screen is already finishing.
        if (replaceFavorite) MainActivity.vpIsUpdate = true;
        finish();
        AdmobAdsHelper.showInterstitial(this);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The flag is still set inside this same handler,
        // before MainActivity's onResume can run on the main thread.
        super.onBackPressed();
        AdmobAdsHelper.showInterstitial(this);
        if (replaceFavorite) MainActivity.vpIsUpdate = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Handles the code-200 storage request. A cancelled request with an empty permissions
        // array does nothing, and only the first result decides between running permissionListener
        // and showing a denial toast.
        switch (requestCode) {
            case 200: {
                try {
                    if (permissions.length != 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionListener.permissionResPositive();
                        } else {
                            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Resources.NotFoundException e) {
                }
            }
        }
    }
}
