package com.dortatix.framework.services.device;

public class Types {

	/**
	 * Types holds no state, and this constructor does nothing.
	 */
	public Types() {
	}
}
