// Stand-in for the Facebook Audience Network SDK (see AdError).
package com.facebook.ads;

public interface Ad {
    void destroy();
}
