// Stand-in for the app's string-hiding helper. It decodes nothing: every hidden string is returned
// exactly as the code passes it (see README, "Hidden strings").
package com;

public final class U {
    public static String decode(String hidden) {
        return hidden;
    }
}
