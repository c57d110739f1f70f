/*
 * Starts the analytics library once per process: builds its config from the id_app_metrica string
 * resource, activates it with the application context and turns on automatic tracking of
 * activities.
 */
package com.solritix.lucky.block;

import androidx.multidex.MultiDexApplication;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getString(R.string.id_app_metrica)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
