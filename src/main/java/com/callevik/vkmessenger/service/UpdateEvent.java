/*
 * Carries one update. code holds one of the TYPE_ constants, and the other public fields hold that
 * event's message id, flags, mask, chat, user, sender and message as they apply.
 */
package com.callevik.vkmessenger.service;

import com.callevik.vkmessenger.VKMessage;

/**
 * Класс который содержит параметры события обновления
 */
public class UpdateEvent {
	public final static int TYPE_MESSAGE_DELETE = 0;
	public final static int TYPE_CHANGE_FLAGS = 1;
	public final static int TYPE_SET_FLAGS = 2;
	public final static int TYPE_RESET_FLAGS = 3;
	public final static int TYPE_NEW_MESSAGE = 4;
	
	public final static int TYPE_USER_ONLINE = 8;
	public final static int TYPE_USER_OFFLINE = 9;
	
	public final static int TYPE_CHAT_CHANGED = 51;
	
	public final static int TYPE_START_TYPING = 61;
	public final static int TYPE_START_TYPING_CHAT = 62;
	
	/**
	 * Negative, unlike every other type code.
	 */
	public final static int TYPE_UPDATE_ALL = -1;
	
	public int code;
	public int message_id;
	public int flags;
	public int mask;
	public int chat_id;
	public int user_id;
	public int from_id;
	public VKMessage message;
}
