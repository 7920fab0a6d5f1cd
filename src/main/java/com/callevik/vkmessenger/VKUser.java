/*
 * Holds one user's profile fields. Equality and hashing use uid only, while sorting orders by
 * first name and then last name, so compareTo and equals can disagree for two users who share a
 * name.
 */
package com.callevik.vkmessenger;

public class VKUser implements Comparable<VKUser> {
	public int uid;
	public String first_name;
	public String last_name;
	public String phone;
	public String photo_big;
	public String photo_medium_rec;
	public int sex;
	public int online;
	public int hint;
	public int tag;

	@Override
	public String toString() {
		return "uid: " + uid + " " + last_name;
	}
	
	@Override
	public int compareTo(VKUser another) {
		// Both users' names must be non-null here; a tie on first name is settled by last_name.
		int result = first_name.compareTo(another.first_name);
		if (result == 0)
			result = last_name.compareTo(another.last_name);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof VKUser && ((VKUser)o).uid == uid;
	}

	@Override
	public int hashCode() {
		return uid;
	}

	public String getFullname() {
		return first_name + " " + last_name;
	}

	public String getFirstLetter() {
		// Returns a space when the first name is null or empty, so every user gets a
		// single-character key.
		return first_name != null && first_name.length() > 0 ? first_name.substring(0, 1).toUpperCase() : " ";
	}
}
