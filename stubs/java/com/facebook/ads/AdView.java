// Stand-in for the Facebook Audience Network banner: an empty view whose loads answer "no fill".
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty view that ignores the placement and size, unlike the SDK, which uses them to fetch and
 * show a banner.
 */
public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        AdError.answerNoFill(this, config.listener);
    }

    @Override
    public void destroy() {
    }

    public static final class LoadConfig {
        private final AdListener listener;

        private LoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static final class LoadConfigBuilder {
        private AdListener listener;

        public LoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
