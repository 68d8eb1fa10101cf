// Stand-in for the old AdColony SDK's AdColonyAd (not served): the ad type its listeners receive.
package com.jirbo.adcolony;

public class AdColonyAd
{
}
