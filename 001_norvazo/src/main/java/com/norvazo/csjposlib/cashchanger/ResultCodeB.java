/*
 * Holds one result code and its text, both assigned in the constructor.
 */
package com.norvazo.csjposlib.cashchanger;

/**
* 結果コード・文字列クラス
* 
*/
final class ResultCodeB
{
	int    code;
	String text;

	public ResultCodeB(int code_, String text_)
	{
		code   = code_;
		text   = text_;
	}
}
