/*
 * Lifecycle observer that owns the Play billing connection for the SKUs in inAppSkus. On ON_CREATE
 * it builds a new BillingClientImpl and starts binding to the Play Store billing service; h() then
 * requests SKU details, which arrive in j(), and queries owned purchases synchronously. Purchases
 * from that query and from i() go through processPurchases, which starts acknowledgement of
 * unacknowledged ones and publishes the list. ON_DESTROY ends the connection and marks the client
 * closed. Every method reads billingClient, so create() has to run first.
 */
package com.zalnovia.monomono.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.m_2;

import billingutil.AcknowledgeListener;
import billingutil.LiveEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import n1.c_2;
import n1.e_2;
import n1.g_2;
import n1.h_2;
import n1.j_2;
import n1.l_2;
import n1.n_2;
import n1.r_2;

import org.json.JSONObject;

import t2.ak0;

public class BillingClientLifecycle implements LifecycleObserver, g_2, c_2, h_2 {
    /**
     * The SKUs whose details h() requests; an empty entry makes h() throw.
     */
    public static final List<String> inAppSkus = Collections.unmodifiableList(new ArrayList<String>() {{
        add("unlock_key");
    }});

    /**
     * Set through Monomono.getBillingClientLifecycle; volatile so the double-checked read there
     * sees a fully constructed object.
     */
    public static volatile BillingClientLifecycle INSTANCE = null;

    /**
     * Replaced on every create(); the other methods cast it to BillingClientImpl, so it is
     * expected to hold that type.
     */
    public BillingClient billingClient;

    /**
     * Receives each list processPurchases handles, null included, whether or not acknowledgement
     * was started.
     */
    public LiveEvent<List<Purchase>> purchaseEvents = new LiveEvent<>();

    /**
     * Updated by processPurchases only when no acknowledgement was started for the list.
     */
    public m_2<List<Purchase>> purchasesLiveData = new m_2<>();

    /**
     * SKU-to-details map from the last j() call with code 0; an empty map when that call got a
     * null list.
     */
    public m_2<Map<String, SkuDetails>> skuDetailsLiveData = new m_2<>();

    public Application application;

    public BillingClientLifecycle(Application application) {
        this.application = application;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // The Application serves as the Context for the client and for registering its receiver.
        Application context = application;
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        billingClient = new com.android.billingclient.api.BillingClientImpl(null, true, context, this);

        if (!billingClient.b()) {
            // Start setup; the outcome is reported through h().
            com.android.billingclient.api.BillingClientImpl bClient = (com.android.billingclient.api.BillingClientImpl) billingClient;
            if (bClient.b()) {
                x2.a_2.e("BillingClient", "Service connection is valid. No need to re-initialize.");
                h(n1.m_2.k);
            } else if (bClient.a == 1) {
                x2.a_2.f("BillingClient", "Client is already in the process of connecting to billing service.");
                h(n1.m_2.d);
            } else if (bClient.a == 3) {
                x2.a_2.f("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                h(n1.m_2.l);
            } else {
                // Marked as connecting before anything else so re-entry takes the branch above;
                // each failure path below resets it to 0.
                bClient.a = 1;
                ak0 broadcastManager = bClient.d;
                n1.o_2 receiver = (n1.o_2) broadcastManager.s;
                Context receiverContext = (Context) broadcastManager.r;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // receiver.b records that the PURCHASES_UPDATED receiver is registered, so it is
                // registered at most once per receiver.
                if (!receiver.b) {
                    receiverContext.registerReceiver((n1.o_2) receiver.c.s, filter);
                    receiver.b = true;
                }
                x2.a_2.e("BillingClient", "Starting in-app billing setup.");
                // Kept in bClient.g so destroy() can detach and unbind this connection later.
                bClient.g = new l_2(bClient, this);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Only the first resolved service is considered; it must belong to
                // com.android.vending and have a class name, and the explicit intent built from it
                // is what bindService gets.
                List<ResolveInfo> services = bClient.e.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String name = serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && name != null) {
                            ComponentName componentName = new ComponentName(packageName, name);
                            Intent explicitIntent = new Intent(intent);
                            explicitIntent.setComponent(componentName);
                            explicitIntent.putExtra("playBillingLibraryVersion", bClient.b);
                            if (bClient.e.bindService(explicitIntent, bClient.g, 1)) {
                                x2.a_2.e("BillingClient", "Service was bonded successfully.");
                                // On a successful bind the state stays 1 and nothing is reported
                                // from here.
                                return;
                            }
                            x2.a_2.f("BillingClient", "Connection to Billing service is blocked.");
                        } else {
                            x2.a_2.f("BillingClient", "The device doesn't have valid Play Store.");
                        }
                    }
                }
                // Reached when no service resolved, the resolved one did not qualify, or
                // bindService returned false: the state goes back to 0 and h() gets n1.m_2.c.
                bClient.a = 0;
                x2.a_2.e("BillingClient", "Billing service unavailable on device.");
                h(n1.m_2.c);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // Does nothing when the client is not connected, leaving its state as it is.
        if (billingClient.b()) {
            // Ending the connection leaves the client closed for good.
            com.android.billingclient.api.BillingClientImpl bClient = (com.android.billingclient.api.BillingClientImpl) billingClient;
            Objects.requireNonNull(bClient);
            try {
                bClient.d.j();
                if (bClient.g != null) {
                    l_2 connection = bClient.g;
                    // Under the connection's own lock its c reference is cleared and its b flag
                    // set before the service is unbound.
                    synchronized (connection.a) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                // Unbinds only when both the connection and bClient.f are present; bClient.f is
                // cleared either way.
                if (bClient.g != null && bClient.f != null) {
                    x2.a_2.e("BillingClient", "Unbinding from service.");
                    bClient.e.unbindService(bClient.g);
                    bClient.g = null;
                }
                bClient.f = null;
                ExecutorService executor = bClient.q;
                if (executor != null) {
                    // The executor is stopped and dropped so no queued billing work runs after the
                    // connection ends.
                    executor.shutdownNow();
                    bClient.q = null;
                }
            } catch (Exception exception) {
                String message = String.valueOf(exception);
                // 48 is the length of the prefix appended below, so a 31-character message gives a
                // capacity of 79 and the builder never has to grow.
                int capacity = message.length() + 48;
                x2.a_2.f("BillingClient",
                        new StringBuilder(capacity).append("There was an exception while ending connection: ").append(message)
                        .toString());
            } finally {
                // In finally so the client is marked closed (3) even when ending the connection
                // threw.
                bClient.a = 3;
            }
        }
    }

    @Override
    public void h(e_2 billingResult) {
        // Only result code 0 starts the queries; any other code leaves the SKU details and
        // purchases untouched.
        if (billingResult.a == 0) {
            ArrayList<String> skus = new ArrayList<>(inAppSkus);
            com.android.billingclient.api.BillingClientImpl bClient = (com.android.billingclient.api.BillingClientImpl) billingClient;
            if (!bClient.b()) {
                j(n1.m_2.l, null);
            } else if (TextUtils.isEmpty("inapp")) {
                x2.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                j(n1.m_2.f, null);
            } else {
                ArrayList<n_2> skuList = new ArrayList<>();
                // Builds one n_2 per SKU, which for the current list is one entry for unlock_key;
                // an empty SKU throws before any request is sent.
                for (String sku : skus) {
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuList.add(new n_2(sku));
                }
                // The details request is submitted with a 30000 ms timeout and j_2(this); when
                // bClient.f returns null, j() is called at once with bClient.e().
                if (bClient.f(new r_2(bClient, "inapp", skuList, this), 30000L, new j_2(this), bClient.c()) == null) {
                    j(bClient.e(), null);
                }
            }

            // Process any In-app transactions that weren't acknowledged.
            queryPurchases();
        }
    }

    @Override
    public void j(e_2 billingResult, List<SkuDetails> skuDetailsList) {
        // Any other code leaves the previous map in place.
        if (billingResult.a == 0) {
            inAppSkus.size();
            if (skuDetailsList == null) {
                skuDetailsLiveData.j(Collections.emptyMap());
            } else {
                Map<String, SkuDetails> newSkuDetailsListLiveData = new HashMap<>();
                // Keyed by skuDetails.a(); when two entries share a key the later one wins, since
                // HashMap.put replaces.
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.a();
                    newSkuDetailsListLiveData.put(sku, skuDetails);

                }
                skuDetailsLiveData.j(newSkuDetailsListLiveData);
            }
        }
    }

    /**
     * Gets null both for a null list and for a failed query; null skips both loops but is still
     * published to purchasesLiveData and purchaseEvents.
     */
    public final void processPurchases(List<Purchase> purchaseList) {
        boolean acknowledging = false;
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                // A missing purchaseState defaults to 1; only state 4 is skipped, so such
                // purchases are not acknowledged here.
                int purchaseState = purchase.c.optInt("purchaseState", 1);
                boolean pending = purchaseState == 4;

                if (!pending) {
                    // A missing acknowledged field counts as acknowledged, so only an explicit
                    // false starts acknowledgement.
                    boolean acknowledged = purchase.c.optBoolean("acknowledged", true);
                    if (!acknowledged) {
                        acknowledging = true;
                        JSONObject purchaseJson = purchase.c;
                        // The token is read from token, falling back to purchaseToken.
                        String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
                        if (purchaseToken == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        n1.a_2 acknowledgePurchaseParams = new n1.a_2();
                        acknowledgePurchaseParams.a = purchaseToken;
                        // The acknowledgement result goes to the AcknowledgeListener built around
                        // this instance, not back to this method.
                        billingClient.a(acknowledgePurchaseParams, new AcknowledgeListener(this));
                    }
                }
            }
        }

        // Example: for one purchase already acknowledged and one with acknowledged false, the
        // second is acknowledged, purchasesLiveData is not updated by this call, and
        // purchaseEvents still gets both.
        if (!acknowledging) {
            purchasesLiveData.j(purchaseList);
        }

        purchaseEvents.j(purchaseList);

        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                purchase.c.optBoolean("acknowledged", true);
            }
        }
    }

    @Override
    public void i(e_2 billingResult, List<Purchase> purchaseList) {
        // A null result is dropped, and any non-zero code is ignored too, so failed updates
        // publish nothing.
        if (billingResult == null) {
            return;
        }

        int responseCode = billingResult.a;
        if (responseCode == 0) {
            if (purchaseList == null) {
                processPurchases(null);
            } else {
                processPurchases(purchaseList);
            }
        }
    }

    /**
     * Blocks the calling thread for up to 5000 ms while the purchase query runs; every outcome
     * below, failures included, ends in processPurchases.
     */
    public void queryPurchases() {
        Objects.requireNonNull(billingClient);

        Purchase.PurchasesResult result;
        com.android.billingclient.api.BillingClientImpl bClient = ((com.android.billingclient.api.BillingClientImpl) billingClient);
        if (!bClient.b()) {
            // Not connected: the result carries n1.m_2.l and no list, so processPurchases gets
            // null.
            result = new Purchase.PurchasesResult(n1.m_2.l, null);
        } else if (TextUtils.isEmpty("inapp")) {
            x2.a_2.f("BillingClient", "Please provide a valid SKU type.");
            result = new Purchase.PurchasesResult(n1.m_2.f, null);
        } else {
            // The task is submitted with a 5000 ms timeout, and the same limit bounds the wait
            // below.
            Future future = bClient.f(new com.android.billingclient.api.c_2(bClient, "inapp"), 5000L, null, bClient.c);

            try {
                result = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException exception) {
                result = new Purchase.PurchasesResult(n1.m_2.m, null);
            } catch (Exception exception) {
                result = new Purchase.PurchasesResult(n1.m_2.j, null);
            }
        }

        // The response code is not checked here; only the list is used, so a failed query
        // publishes null.
        if (result == null) {
            processPurchases(null);
        } else {
            List<Purchase> purchases = result.a;

            if (purchases == null) {
                processPurchases(null);
            } else {
                processPurchases(purchases);
            }
        }
    }
}
