/*
 * Runnable whose constructor fixes a context and a mode that picks one of two jobs in run. In the
 * locale branch, the check of the holder service's enabled state makes the sync one-shot: once the
 * service is enabled, later runs skip straight to setting l_2.f.
 */
package com.renvotro.tsd.net;

import G.e_2;
import G.i_2;

import H1.d_2;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import d0.s_2;

import e.j_2;
import e.k_2;
import e.l_2;
import e.y_2;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Mode 0 refreshes the feedback state; any other mode applies the stored app locales
 * on Android 13+ and enables AppLocalesMetadataHolderService.
 */
public final class LocaleRefreshTask implements Runnable {
    public final int mode;
    public final Context ctx;
    public LocaleRefreshTask(Context ctx, int mode) { this.mode = mode;this.ctx = ctx; }
    @Override public void run() {
        switch (mode) {
            case 0:{
                FeedbackState.fetchAndApply(ctx);
                break;
            }
            default:{
                // TIRAMISU is API 33; on older versions only the flag below is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName svc = new ComponentName(ctx, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager pm = ctx.getPackageManager();
                    if (pm.getComponentEnabledSetting(svc) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        e_2 current;
                        if (d_2.H()) {
                            // Locale service of the first live delegate that has a context
                            Object localeService = null;
                            // Walks the weak references in l_2.g; entries whose delegate was
                            // collected or whose k_3 context is null are skipped, and the first
                            // usable context wins.
                            Iterator iterator = l_2.g.iterator();
                            while (iterator.hasNext()) {
                                l_2 delegate = (l_2) ((WeakReference) iterator.next()).get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = ((y_2) delegate).k_3;
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeService = delegateContext.getSystemService("locale");
                                break;
                            }
                            // With no usable delegate the current locales fall back to e_2.b.
                            if (localeService != null) {
                                LocaleList locales = k_2.a(localeService);
                                current = new e_2(new i_2(locales));
                            } else {
                                current = e_2.b;
                            }
                        } else {
                            // When d_2.H() is false the value held in l_2.c is used, or e_2.b if
                            // that is null.
                            current = l_2.c;
                            if (current == null) {
                                current = e_2.b;
                            }
                        }
                        // Stored locales are written only when the current list is empty, so
                        // existing per-app locales are never overwritten.
                        if (current.a.isEmpty()) {
                            String tag = s_2.E(ctx);
                            Object lm = ctx.getSystemService("locale");
                            if (lm != null) {
                                k_2.b(lm, j_2.a(tag));
                            }
                        }
                        // DONT_KILL_APP keeps the process running while the component state
                        // changes.
                        pm.setComponentEnabledSetting(svc, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
                // Runs for every non-zero mode, including below API 33 and when the service was
                // already enabled.
                l_2.f = true;
                break;
            }
        }
    }
}
