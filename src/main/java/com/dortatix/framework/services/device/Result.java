/*
 * Holds a ResultCode and an answer object. A new Result is generalError with a null answer until
 * callers use the setters.
 */
package com.dortatix.framework.services.device;

import deviceinfo.ResultCode;

public class Result {

	private ResultCode mErrorCode = ResultCode.generalError;

	private Object mAnswer = null;

	public Result() { }
	
	public Object getAnswer() {
		return mAnswer;
	}

	public ResultCode getErrorCode() {
		return mErrorCode;
	}

	public void setAnswer(Object mAnswer) {
		this.mAnswer = mAnswer;
	}

	public void setErrorCode(ResultCode mErrorCode) {
		this.mErrorCode = mErrorCode;
	}
}
