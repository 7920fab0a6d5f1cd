package com.callevik.vkmessenger;

/**
 * An audio attachment: performer, title, url and duration, the fields VKPhoto already holds.
 */
public class VKAudio extends VKPhoto {
}
