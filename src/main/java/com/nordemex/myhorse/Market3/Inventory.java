package com.nordemex.myhorse.Market3;

import java.util.ArrayList;
import java.util.List;

// The purchases the store reports as owned (and not yet consumed), as queryInventoryAsync found them.
public class Inventory
{
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) { mPurchases.add(p); }

	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }
}
