// Stand-in for the old Chartboost SDK's CBError (not served): the impression error type.
package com.chartboost.sdk.Model;

public class CBError
{
	public enum CBImpressionError {}
}
