package com.brirolio.wiloki;

/**
 * Whether MainActivity is on screen: sounds play only while it is.
 */
public class WilokiState
{
    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
