// Stand-in for the ad SDK's constants: the ad SDK is not served.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 1;
}
