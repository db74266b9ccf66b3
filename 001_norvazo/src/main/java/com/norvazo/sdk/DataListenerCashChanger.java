package com.norvazo.sdk;

/**
 * Data event of a cash changer: the deposit amount and the counts string
 * ("1:n,5:n,10:n,50:n,100:n,500:n;1000:n,2000:n,5000:n,10000:n").
 */
public interface DataListenerCashChanger
{
	void onDataEvent(int amount, String counts);
}
