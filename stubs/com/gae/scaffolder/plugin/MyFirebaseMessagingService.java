/*
 * Stand-in for the push plug-in's messaging service: the push service can't be had here. Only
 * the badge count that the app sets is kept, handed on to ShortcutBadger.
 */
package com.gae.scaffolder.plugin;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService {

    /** Shows count as the launcher icon's badge; 0 removes it. */
    public void displayBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
