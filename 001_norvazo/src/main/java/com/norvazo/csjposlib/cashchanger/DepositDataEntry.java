package com.norvazo.csjposlib.cashchanger;

/*
 * One deposit data block read from the device: the amount and the counts string.
 */
final class DepositDataEntry
{
	int    amount;
	String counts;

	public DepositDataEntry(int amount_, String counts_)
	{
		amount = amount_;
		counts = counts_;
	}
}
