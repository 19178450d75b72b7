/*
 * Reads the device's active SIM subscriptions through a subscription-service lookup. It converts
 * each one into a SimSubscriptionInfo holding the MCC, MNC, a data-roaming flag and the carrier
 * name. All of the work happens in one static method; the public instance field holds a shared
 * object of this class, and the private constructor keeps callers from making more.
 */
package com.yandex.metrica.impl.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

@DoNotInline
@TargetApi(Build.VERSION_CODES.M)
public final class SubscriptionInfoHelper {
    /**
     * Holds no state of its own, since this is the class's only field.
     */
    public static final SubscriptionInfoHelper instance = new SubscriptionInfoHelper();

    public static final List<SimSubscriptionInfo> getActiveSubscriptions(Context context) {
        List list;
        // The lookup result is cast to a raw List, so every element is assumed to be a
        // SubscriptionInfo when it is cast in the loop.
        List subscriptions = (List)SystemServices.getSystemService(
                ServiceResolver.instance,
                context,
                Context.TELEPHONY_SUBSCRIPTION_SERVICE,
                "getting active subcription info list",
                "SubscriptionManager");
        if (subscriptions != null) {
            List collection = new ArrayList(
                    CollectionUtils.helper.limitedSize(subscriptions, 10));
            Iterator iterator = subscriptions.iterator();

            while(iterator.hasNext()) {
                SubscriptionInfo subscriptionInfo = (SubscriptionInfo)iterator.next();
                // From API level 29 the MCC and MNC are read through SubscriptionInfoCompat; older
                // levels box the int getters.
                // A null carrier name stays null rather than becoming the text "null".
                SimSubscriptionInfo simInfo = new SimSubscriptionInfo(SystemServices.isApiLevelAtLeast(Build.VERSION_CODES.Q) ? SubscriptionInfoCompat.getMcc(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMcc()),
                        SystemServices.isApiLevelAtLeast(Build.VERSION_CODES.Q) ? SubscriptionInfoCompat.getMnc(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMnc()),
                        subscriptionInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE,
                        Objects.toString(subscriptionInfo.getCarrierName(), null));
                collection.add(simInfo);
            }

            list = collection;
        } else {
            // A null lookup result gives the helper's empty list, so callers never receive null.
            list = CollectionUtils.helper.emptyList();
        }

        return list;
    }

    private SubscriptionInfoHelper() {
    }
}
