/*
 * Application subclass that starts Mobile Ads SDK initialization when the process starts, then
 * builds the app-wide AdsManager, and lazily hands out one shared BillingClientLifecycle. The ads
 * setup holds the lock of settingManager.b and branches on the manager's flags: queue the listener
 * only, call c(), or run the whole setup sequence.
 */
package com.zalnovia.monomono;

import android.app.Application;
import android.os.RemoteException;

import com.zalnovia.monomono.billing.BillingClientLifecycle;
import com.google.android.gms.internal.ads.g0_2;

import java.util.Objects;

import t2.d30;
import t2.il;
import t2.mw;
import t2.qo;
import t2.sn;
import t2.vo;
import t2.xc0;

public class Monomono extends Application {
    /**
     * Assigned at the end of onCreate, after the ads setup has been started; null before that.
     */
    public AdsManager adsManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Empty completion listener, so the initialization status it is given is ignored.
        y1.c_2 initListener = new y1.c_2() {
            @Override
            public void a(y1.b_2 status) {
            }
        };

        // Initialize the Mobile Ads SDK.
        g0_2 settingManager = g0_2.a();
        synchronized (settingManager.b) {
            if (settingManager.d) {
                g0_2.a().a.add(initListener);
            } else if (settingManager.e_3) {
                settingManager.c();
            } else {
                // Set before any setup step so that a later pass through this block takes the
                // first branch and only queues its listener.
                settingManager.d = true;
                g0_2.a().a.add(initListener);
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    if (xc0.s == null) {
                        xc0.s = new xc0(13);
                    }
                    xc0.s.u(this, null);
                    settingManager.d(this);
                    settingManager.c.S2(new sn(settingManager));
                    settingManager.c.v2(new mw());
                    settingManager.c.b();
                    settingManager.c.C0(null, new r2.b_2<>(null));
                    Objects.requireNonNull(settingManager.f);
                    Objects.requireNonNull(settingManager.f);
                    vo.a(this);
                    qo<Boolean> initFlag = vo.j3;
                    // This extra path runs only when the vo.j3 flag reads false and
                    // settingManager.b() does not end in "0"; it then stores a new xc0 and posts a
                    // b2.f_2 carrying the listener to d30.b.
                    if (!il.d.c.a(initFlag).booleanValue() && !settingManager.b().endsWith("0")) {
                        e.e_2.h("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        settingManager.g = new xc0(settingManager);
                        d30.b.post(new b2.f_2(settingManager, initListener));
                    }
                } catch (RemoteException exception) {
                    e.e_2.l("MobileAdsSettingManager initialization failed", exception);
                }
            }
        }

        AdsManager.Builder adsBuilder = new AdsManager.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adsManager = new AdsManager(adsBuilder, null);
    }

    /**
     * Double-checked locking: the unlocked read of the volatile INSTANCE skips the lock once it is
     * set, and the second check under the class lock keeps two threads from both constructing one.
     * The instance is given this Application.
     */
    public BillingClientLifecycle getBillingClientLifecycle() {
        if (BillingClientLifecycle.INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (BillingClientLifecycle.INSTANCE == null) {
                    BillingClientLifecycle.INSTANCE = new BillingClientLifecycle(this);
                }
            }
        }
        return BillingClientLifecycle.INSTANCE;
    }
}
