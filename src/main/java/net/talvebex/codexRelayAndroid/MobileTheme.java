/*
 * Picks ARGB colours for the mobile screens: each method returns one of two fixed values,
 * depending on whether the current configuration is in night mode.
 */
package net.talvebex.codexRelayAndroid;

import android.content.Context;

final class MobileTheme {

    /**
     * Reads only the night bits of uiMode, so an undefined night mode counts as light.
     */
    static boolean dark(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    static int background(Context context) {
        return dark(context) ? 0xFF17191C : 0xFFF6F7F3;
    }

    static int surface(Context context) {
        return dark(context) ? 0xFF25282D : 0xFFFFFFFF;
    }

    static int text(Context context) {
        return dark(context) ? 0xFFF4F2EA : 0xFF17191C;
    }

    static int muted(Context context) {
        return dark(context) ? 0xFFADB5C1 : 0xFF535955;
    }

    static int border(Context context) {
        return dark(context) ? 0xFF717C8B : 0xFF8B9389;
    }

    static int focus(Context context) {
        return dark(context) ? 0xFFC4F26A : 0xFF5162D6;
    }

}
