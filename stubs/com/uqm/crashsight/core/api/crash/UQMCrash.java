// Stand-in for CrashSight's crash attachments (not rebuilt here): the game attached nothing.
package com.uqm.crashsight.core.api.crash;

public class UQMCrash {

    public static String attachmentMessageForException(int crashType) {
        return "";
    }

    public static byte[] attachmentForException(int crashType) {
        return null;
    }
}
