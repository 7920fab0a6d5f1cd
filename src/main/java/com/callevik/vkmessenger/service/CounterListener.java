/*
 * Callback receiving new counts for messages and for requests.
 */
package com.callevik.vkmessenger.service;

public interface CounterListener {
    public void onUpdateMessagesCounter(int count);

    public void onUpdateRequestsCounter(int count);
}
