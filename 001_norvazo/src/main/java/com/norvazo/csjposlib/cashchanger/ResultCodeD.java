/*
 * Holds one result code and its text, both assigned in the constructor.
 */
package com.norvazo.csjposlib.cashchanger;

final class ResultCodeD
{
	int    code;
	String text;

	public ResultCodeD(int code_, String text_)
	{
		code   = code_;
		text   = text_;
	}
}
