/*
 * Three public link strings with no behaviour; callers set and read them directly.
 */
package com.callevik.vkmessenger;

public class VKFile {
    public String mp4_240;
    public String flv_320;
    public String external;
}
