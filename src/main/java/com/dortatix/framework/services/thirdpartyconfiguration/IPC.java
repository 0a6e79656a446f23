/*
 * Integer request codes 0 and 1 for the third-party configuration service's two calls.
 */
package com.dortatix.framework.services.thirdpartyconfiguration;

public class IPC {
	public static class protocol {
		public static class request {
			public static Integer FEATURE_ENABLED = 0;
			public static Integer GET_STORES = 1;
		}
	}
}
