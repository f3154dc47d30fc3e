/*
 * Wraps a context in one whose configuration carries a chosen locale.
 */
package com.jalrenex.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Gives a context whose resources follow the in-app language rather than the device locale.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    /**
     * Also makes the locale the default, so date formatting follows it. The layout direction is
     * taken from the locale, right to left for Arabic.
     */
    @SuppressWarnings("deprecation")
    public static Context wrap(Context base, Locale locale) {
        Locale.setDefault(locale);
        // The configuration is copied, so the base configuration is left unchanged on the newer
        // path.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // Below API 17 there is no configuration context, so the base's own resources are updated
        // in place and change for every user of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.locale = locale;
            base.getResources().updateConfiguration(configuration, base.getResources().getDisplayMetrics());
            return new ContextWrapper(base);
        }
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The base context itself is untouched here, and only the returned context sees the
        // locale.
        return new ContextWrapper(base.createConfigurationContext(configuration));
    }
}
