// Stand-in for the ad network's placement settings: ads are not rebuilt.
package com.mivorio.dev455392.app982378;

public class AdConfig {

    public enum Placement {
        CONTENT
    }
}
