/*
 * Declares no members of its own; all behaviour comes from BaseLaunchActivity.
 */
package com.callevik.vkmessenger.ui;

import com.callevik.BaseLaunchActivity;

public class OutOpenedLaunchAct extends BaseLaunchActivity
{
}
