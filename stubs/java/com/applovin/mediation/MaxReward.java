// Stand-in for com.applovin.mediation.MaxReward (AppLovin MAX SDK).
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();
    int getAmount();
}
