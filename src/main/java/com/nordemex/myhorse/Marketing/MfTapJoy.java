/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.nordemex.myhorse.Marketing;

public class MfTapJoy 
{

}
