/*
 * Holds one result code and its text, both assigned in the constructor.
 */
package com.norvazo.csjposlib.cashchanger;

final class ResultCodeA
{
	int    code;
	String text;

	public ResultCodeA(int code_, String text_)
	{
		code   = code_;
		text   = text_;
	}
}
