/*
 * Fetches the catalogue JSON on a background thread, turns its "mods" and "links" arrays into
 * parcelable items packed in one Bundle, and hands that bundle back to the main thread. There
 * openMainActivity sets the ad helper's static listener and starts an interstitial load. The next
 * screen starts, and this one finishes, only from that listener once the ad has loaded. The
 * onStart/onStop pair keeps the helper's started-activity count in step. On a network or parse
 * error a toast is shown and the screen stays where it is.
 */
package com.solritix.lucky.block.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solritix.lucky.block.R;
import com.solritix.lucky.block.ads.AdmobAdsHelper;
import com.solritix.lucky.block.items.MapItem;
import com.solritix.lucky.block.items.MoreLinkItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The launcher: loads the catalogue from the content server, has the interstitial prepared, then
 * opens MainActivity with "splash" = true and "args" (the mods under "mapDetails2", the name of the
 * mods tab, and the suggested apps under "appLinksForAds").
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onStart() {
        // The count goes up before super so the helper already sees this activity as started;
        // showInterstitial shows nothing while the count is zero.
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
        // Network work stays off the main thread; both outcomes return through runOnUiThread
        // because starting activities and showing toasts must run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bundle args = loadCatalogue();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openMainActivity(args);
                        }
                    });
                } catch (IOException | JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SplashActivity.this, R.string.catalogue_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private Bundle loadCatalogue() throws IOException, JSONException {
        JSONObject catalogue;
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = new URL("http://" + getString(R.string.ip_server) + "/catalogue.json").openStream()) {
            // The "\\A" delimiter matches only the start of input, so next() returns the whole
            // body as a single string.
            catalogue = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        ArrayList<MapItem> mods = new ArrayList<>();
        // getJSONArray and getString throw JSONException on a missing key or wrong type, which
        // aborts the whole load and leads to the error toast.
        JSONArray modsJson = catalogue.getJSONArray("mods");
        for (int i = 0; i < modsJson.length(); i++) {
            JSONObject mod = modsJson.getJSONObject(i);
            mods.add(new MapItem(mod.getString("id"), mod.getString("title"), mod.getString("description"),
                    strings(mod.getJSONArray("images")), strings(mod.getJSONArray("files"))));
        }
        ArrayList<MoreLinkItem> links = new ArrayList<>();
        JSONArray linksJson = catalogue.getJSONArray("links");
        for (int i = 0; i < linksJson.length(); i++) {
            JSONObject link = linksJson.getJSONObject(i);
            links.add(new MoreLinkItem(link.getString("text"), link.getString("link")));
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("mapDetails2", mods);
        // The detail screen draws a suggested app only from a list that has one.
        args.putParcelableArrayList("appLinksForAds", links.isEmpty() ? null : links);
        return args;
    }

    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private void openMainActivity(final Bundle args) {
        // The listener is one static field, so each call replaces the previous one rather than
        // adding another.
        AdmobAdsHelper.interListener = new AdmobAdsHelper.InterstitialListener() {
            @Override
            public void onInterstitialReady() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("splash", true);
                intent.putExtra("args", args);
                startActivity(intent);
                // finish takes the launcher off the back stack, so Back from MainActivity does not
                // land here again.
                finish();
            }
        };
        AdmobAdsHelper.loadInterstitial(this);
    }
}
