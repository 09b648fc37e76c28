package xDB.core;

/**
 * A short value together with an enabled flag
 */
public class ShortFlagState {
	
	/**
	 * The fields are public, so the accessors are not the only way to change state.
	 */
	public short value;
	public boolean enabled;
	
	/**
	 * Creates an enabled state with the given value
	 * @param value the value
	 */
	public ShortFlagState(short value) {
		this.value = value;
		// New states start enabled.
		this.enabled = true;
	}

	/**
	 * @return the value
	 */
	public short getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(short value) {
		this.value = value;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
