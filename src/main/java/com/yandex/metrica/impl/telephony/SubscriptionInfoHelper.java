package com.yandex.metrica.impl.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

@DoNotInline
@TargetApi(23)
public final class SubscriptionInfoHelper {
    public static final SubscriptionInfoHelper instance = new SubscriptionInfoHelper();

    public static final List<SimSubscriptionInfo> getActiveSubscriptions(Context context) {
        List list;
        List list2 = (List)SystemServices.getSystemService(
                ServiceResolver.instance,
                context,
                "telephony_subscription_service",
                "getting active subcription info list",
                "SubscriptionManager");
        // A null result means the subscription service could not be obtained, so the method
        // returns an empty list instead of null.
        if (list2 != null) {
            list = list2;
            Collection collection = (Collection)(new ArrayList(
                    CollectionUtils.helper.limitedSize((Iterable)list, 10)));
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                SubscriptionInfo subscriptionInfo = (SubscriptionInfo)iterator.next();
                // From API level 29 the MCC and MNC are read through SubscriptionInfoCompat; older
                // levels box the int getters. A data roaming value of 1 means roaming is enabled.
                // A null carrier name stays null rather than becoming the text "null".
                SimSubscriptionInfo simInfo = new SimSubscriptionInfo(SystemServices.isApiLevelAtLeast(29) ? SubscriptionInfoCompat.getMcc(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMcc()),
                        SystemServices.isApiLevelAtLeast(29) ? SubscriptionInfoCompat.getMnc(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMnc()),
                        subscriptionInfo.getDataRoaming() == 1,
                        Objects.toString(subscriptionInfo.getCarrierName(), null));
                collection.add(simInfo);
            }

            list = (List)collection;
        } else {
            list = CollectionUtils.helper.emptyList();
        }

        return list;
    }

    private SubscriptionInfoHelper() {
    }
}
