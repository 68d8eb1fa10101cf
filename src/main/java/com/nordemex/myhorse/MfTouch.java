/*
 * Mutable holder for one touch event, with the same four values MyHorseLib.onTouch takes.
 */
package com.nordemex.myhorse;

class MfTouch{

	public float x;
	public float y;
	public int actionType;
	public int touchId;
}
