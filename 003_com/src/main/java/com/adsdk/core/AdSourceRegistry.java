/*
 * Maps an ad to a source key by testing its id config against rules in the order they were added.
 * The first rule whose format equals the config's ad type, and whose network is unset or equals
 * the config's mediation, builds the key. With no ad, no config or no match, resolveSourceName
 * returns null.
 */
package com.adsdk.core;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdSourceRegistry {

    private final CopyOnWriteArrayList<AdSourceRule> sources = new CopyOnWriteArrayList<>();

    /**
     * The first matching rule wins, so the format-only native rule matches native configs of any
     * mediation, while the admob rules cover only interstitial, rewarded and open ads.
     */
    public AdSourceRegistry() {
        addSource(AdSourceRule.forFormatOnly(AdFormat.NATIVE));
        addSource(AdSourceRule.forNetwork("admob", AdFormat.INTERSTITIAL));
        addSource(AdSourceRule.forNetwork("admob", AdFormat.REWARDED));
        addSource(AdSourceRule.forNetwork("admob", AdFormat.OPENADS));
    }

    /**
     * Null becomes an empty string and other values are trimmed and lower-cased in a fixed locale,
     * so " AdMob" and "admob" compare equal.
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    public String resolveSourceName(AbstractAd ad) {
        if (ad == null || ad.getIdConfig() == null) {
            return null;
        }

        IdConfig idConfig = ad.getIdConfig();
        for (AdSourceRule source : sources) {
            if (source.matches(idConfig)) {
                return source.buildKey(idConfig, ad.getAdUnitId());
            }
        }

        return null;
    }

    /**
     * A rule equal by network and format is added once, and the copy-on-write list lets lookups
     * iterate during adds.
     */
    public void addSource(AdSourceRule source) {
        if (!sources.contains(source)) {
            sources.add(source);
        }
    }

    public static final class AdSourceRule {
        private final String network;
        private final String format;

        public AdSourceRule(String network, String format) {
            // An empty or null network is stored as null, which matches any mediation.
            this.network = TextUtils.isEmpty(network) ? null : normalize(network);
            this.format = normalize(format);
        }

        public static AdSourceRule forFormatOnly(AdFormat format) {
            return new AdSourceRule(null, format.getPrilaRenCase());
        }

        public static AdSourceRule forNetwork(String network, AdFormat format) {
            return new AdSourceRule(network, format.getPrilaRenCase());
        }

        private boolean matches(IdConfig idConfig) {
            String configFormat = normalize(idConfig.getAdType());
            if (!format.equals(configFormat)) {
                return false;
            }

            return network == null || network.equals(normalize(idConfig.getMediation()));
        }

        /**
         * For mediation "AdMob", type "Native" and id "X1 ", this gives "admob:native:x1".
         */
        private String buildKey(IdConfig idConfig, String adUnitId) {
            return normalize(idConfig.getMediation()) + ':'
                    + normalize(idConfig.getAdType()) + ':'
                    + normalize(adUnitId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AdSourceRule)) return false;
            AdSourceRule that = (AdSourceRule) o;
            return TextUtils.equals(network, that.network) && format.equals(that.format);
        }

        @Override
        public int hashCode() {
            int result = network != null ? network.hashCode() : 0;
            result = 31 * result + format.hashCode();
            return result;
        }
    }
}
