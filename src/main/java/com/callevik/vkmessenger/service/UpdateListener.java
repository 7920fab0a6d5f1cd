/*
 * Callback receiving batches of update events and friends-list change notices.
 */
package com.callevik.vkmessenger.service;

import java.util.ArrayList;

public interface UpdateListener {
	void onUpdate(ArrayList<UpdateEvent> events);
	void onUpdateFriendsList();
}
