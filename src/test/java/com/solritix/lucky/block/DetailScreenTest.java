package com.solritix.lucky.block;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.smarteist.autoimageslider.SliderLayout;
import com.solritix.lucky.block.activity.MainActivity;
import com.solritix.lucky.block.activity.ModOrMapDetailActivity;
import com.solritix.lucky.block.ads.AdmobAdsHelper;
import com.solritix.lucky.block.dataBase.DBReader;
import com.solritix.lucky.block.items.MoreLinkItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@Config(qualifiers = "w360dp-h800dp")
public class DetailScreenTest extends AppTestBase {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ModOrMapDetailActivity detail;

    @Before
    public void openFirstMod() {
        detail = openFirstMod(startApp().get()).get();
    }

    private ModOrMapDetailActivity reopen() {
        return Robolectric.buildActivity(ModOrMapDetailActivity.class, detail.getIntent()).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void detailShowsTitleDescriptionAndThePicturesFromTheServerOneAtATime() {
        assertEquals("Race Track", text(detail.findViewById(R.id.textNamePack)));
        assertEquals("A race track with jumps and traps.", text(detail.findViewById(R.id.textDescriptionLoad)));
        SliderLayout slider = detail.findViewById(R.id.imageSlider);
        assertEquals(2, slider.getChildCount());
        ImageView first = (ImageView) slider.getChildAt(0), second = (ImageView) slider.getChildAt(1);
        waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, second.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheModWithItsHeart() {
        FloatingActionButton favorite = detail.findViewById(R.id.floatingActionButton);
        favorite.performClick();
        assertEquals(R.drawable.heart_red, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        new DBReader(app).addModsAndMaps("101");
        assertArrayEquals(new String[]{"101"}, new DBReader(app).viewFavoriteModsAndMaps());

        favorite = reopen().findViewById(R.id.floatingActionButton);
        assertEquals(R.drawable.heart_red, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertEquals(R.drawable.heart_for_floating_button, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        assertEquals(0, new DBReader(app).viewFavoriteModsAndMaps().length);
    }

    @Test
    public void instructionShowsOnceByItselfThenOnEachTapAndClosesOnItsImage() {
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        first.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(first.isShowing());

        ModOrMapDetailActivity again = reopen();
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        again.findViewById(R.id.imageInstruction).performClick();
        AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tapped != first && tapped.isShowing());
        tapped.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(tapped.isShowing());
    }

    private File tapFile(int row) {
        RecyclerView files = detail.findViewById(R.id.downloads_list);
        assertEquals(Arrays.asList("race.mcaddon", "race_map.mcworld"), texts(files));
        ShadowToast.reset();
        files.getChildAt(row).performClick();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), texts(files).get(row));
    }

    private void assertDownloaded(File file) throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.file_saved, file.getPath()), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/ftp/addons/101", file.getName()).toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileRowDownloadsAfterThePermissionAndARefusalShowsDenied() throws Exception {
        File file = tapFile(1);
        assertEquals(200, shadowOf(detail).getLastRequestedPermission().requestCode);
        detail.onRequestPermissionsResult(200, STORAGE, new int[]{-1, -1});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        detail.onRequestPermissionsResult(200, STORAGE, new int[]{0, 0});
        assertDownloaded(file);

        shadowOf(app).grantPermissions(STORAGE);
        assertDownloaded(tapFile(0));
    }

    @Test
    public void ratePromptAfterADownloadFollowsItsCounterAndItsStars() throws Exception {
        SharedPreferences counter = app.getSharedPreferences("COUNT_TO_SHOW", 0);
        AlertDialog instruction = ShadowAlertDialog.getLatestAlertDialog();
        counter.edit().putInt("COUNT", 2).commit();
        shadowOf(app).grantPermissions(STORAGE);
        assertDownloaded(tapFile(0));
        assertEquals(1, counter.getInt("COUNT", 0));
        assertSame(instruction, ShadowAlertDialog.getLatestAlertDialog());

        counter.edit().putInt("COUNT", 0).commit();
        detail.createRateAppDialog();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.findViewById(R.id.star4).performClick();
        assertFalse(rate.isShowing());
        assertEquals(-1, counter.getInt("COUNT", 0));
        detail.createRateAppDialog();
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());

        counter.edit().putInt("COUNT", 0).commit();
        detail.createRateAppDialog();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.star5).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(detail).getNextStartedActivity().getDataString());
        assertEquals(-1, counter.getInt("COUNT", 0));
    }

    @Test
    public void suggestedAppButtonShowsALinkAndOpensItsStorePageButNotThisApp() {
        String text = text(detail.findViewById(R.id.tvAds));
        detail.findViewById(R.id.btnAds).performClick();
        String page = shadowOf(detail).getNextStartedActivity().getDataString();
        assertTrue(text.equals("Try our skins catalogue") && page.equals("market://details?id=com.example.skins")
                || text.equals("Try our maps catalogue") && page.equals("market://details?id=com.example.maps"));

        MainActivity.appLinksForAds = new ArrayList<>(Collections.singletonList(new MoreLinkItem("This app", app.getPackageName())));
        assertEquals(View.GONE, reopen().findViewById(R.id.btnAds).getVisibility());
        MainActivity.appLinksForAds = null;
        assertEquals(View.GONE, reopen().findViewById(R.id.btnAds).getVisibility());
    }

    @Test
    public void leavingByBackOrUpShowsTheInterstitialOnlyWhileAnActivityIsStarted() {
        assertEquals(1, shownInterstitials);
        detail.onBackPressed();
        assertEquals(2, shownInterstitials);
        ModOrMapDetailActivity up = reopen();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(3, shownInterstitials);

        AdmobAdsHelper.countActivity = 0; // as when every activity of the app is stopped
        Robolectric.buildActivity(ModOrMapDetailActivity.class, detail.getIntent()).create().get().onBackPressed();
        assertEquals(3, shownInterstitials);
    }
}
