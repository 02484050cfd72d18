// Stand-in for the Reyun tracking SDK's start parameters (the tracking service is not rebuilt here).
package com.reyun.tracking.sdk;

public class InitParameters {
    public String appKey;
    public String channelId;
    public String oaid;
    public String assetFileName;
    public String oaidLibraryString;
}
