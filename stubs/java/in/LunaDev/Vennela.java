// Stand-in for an unknown third-party call made by the menu screen. It does nothing.
package in.LunaDev;

import android.content.Context;

public final class Vennela {
    public static void Luna(Context context) {
    }
}
