package com.callevik.vkmessenger;

/**
 * One attachment of a message; type names which of the objects is set (photo, video, audio, doc;
 * geo and dummy exist on the client only).
 */
public class VKAttachment implements Comparable<VKAttachment> {
    public String type;
    public VKPhoto photo;
    public VKVideo video;
    public VKAudio audio;
    public VKPhoto doc;
    public VKGeo geo;
    public int resourceId;

    @Override
    public int compareTo(VKAttachment another) {
        return type.compareTo(another.type);
    }
}
