package com.dortatix.framework.services.switchservice;

/**
 * Result codes of handling a switch item.
 */
public enum SwitchErrorCode {
	OK,
	GENERAL_ERROR,
	FINISHED
}
