// Stand-in for Google Mobile Ads (not served, an ad service): the reward of a watched ad.
package com.google.android.gms.ads.reward;

/**
 * Lacks the real interface's getType and getAmount.
 */
public interface RewardItem {
}
