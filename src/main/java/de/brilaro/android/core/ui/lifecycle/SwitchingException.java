/*
 * Exception with a fixed message, plus factory methods for two refused state switches: switching
 * while the controller is already switching, and switching to the same state.
 */
package de.brilaro.android.core.ui.lifecycle;

public class SwitchingException extends Exception {
	private static final long serialVersionUID = -8519442747238336047L;

	public static SwitchingException AlreadySwitching(
			AbsUserInterfaceState currentlyApplied, AbsUserInterfaceState next) {
		return new SwitchingException("Cannot switch from "
				+ currentlyApplied.getName() + " to " + next.getName()
				+ ", because UIController is already switching between states.");
	}

	public static SwitchingException SameState(
			final AbsUserInterfaceState switchTo) {
		return new SwitchingException(
				"Cannot switch to the same user interface state: "
						+ switchTo.getName());
	}

	/**
	 * Returned by getMessage instead of the superclass message, which the constructor never sets.
	 */
	private final String mMsg;

	public SwitchingException(String msg) {

		mMsg = msg;
	}

	@Override
	public String getMessage() {
		return mMsg;
	}
}
