package com.callevik.vkmessenger;

public class VKGeo {
    /**
     * "lat lng", separated by one space.
     */
    public String coordinates;
}
