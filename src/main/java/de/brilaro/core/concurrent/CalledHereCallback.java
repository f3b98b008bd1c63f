/*
 * Prints a call stack, captured when the callback is built, to standard output on success and/or
 * failure, as chosen by two flags.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.log.UtilLog;

public class CalledHereCallback implements FutureCallback<Object>
{
	private boolean mPrintOnSucces;
	private boolean mPrintOnFail;
	private String mCalledHere;

	public CalledHereCallback(String message, boolean printOnSucces, boolean printOnFail)
	{
		mPrintOnSucces = printOnSucces;
		mPrintOnFail = printOnFail;
		// The stack is captured only when a flag is set; otherwise mCalledHere stays null and
		// nothing is printed.
		if (mPrintOnFail || mPrintOnSucces) {
			mCalledHere = UtilLog.getCurrentCallStack(message);
		}
	}

	@Override
	public void onSuccess(Object result)
	{
		if (mPrintOnSucces) {
			System.out.println(mCalledHere);
		}
	}

	@Override
	public void onFailure(Throwable t)
	{
		if (mPrintOnFail) {
			System.out.println(mCalledHere);

		}
	}
}
