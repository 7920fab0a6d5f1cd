/*
 * Wraps a device address-book contact as a VKUser. setUser copies the matched account's fields in,
 * while equality, hash, order, full name and first letter all come from localId and localName, not
 * from the account.
 */
package com.callevik.vkmessenger;

import java.util.Arrays;

/**
 * A contact from the device's address book, linked to the account found by one of its phones.
 */
public class LocalContact extends VKUser {
    public long localId;
    public String[] phones;
    public String localName;

    /**
     * True only when both the array and phone are non-null and one entry equals phone exactly;
     * there is no normalisation, so formatting must match.
     */
    public boolean hasPhone(String phone) {
        return phones != null && phone != null && Arrays.asList(phones).contains(phone);
    }

    public void setUser(VKUser user) {
        uid = user.uid;
        first_name = user.first_name;
        last_name = user.last_name;
        photo_big = user.photo_big;
        photo_medium_rec = user.photo_medium_rec;
        online = user.online;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalContact && ((LocalContact) o).localId == localId;
    }

    @Override
    public int hashCode() {
        return (int) localId;
    }

    @Override
    public String getFullname() {
        return localName;
    }

    @Override
    public String getFirstLetter() {
        return localName != null && localName.length() > 0 ? localName.substring(0, 1).toUpperCase() : " ";
    }

    @Override
    public int compareTo(VKUser another) {
        // String.valueOf turns a null name on either side into "null", so a missing name sorts as
        // that text and does not throw.
        return String.valueOf(localName).compareTo(String.valueOf(another.getFullname()));
    }
}
