// Stand-in for com.applovin.sdk.AppLovinSdkConfiguration (passed to the init listener).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
