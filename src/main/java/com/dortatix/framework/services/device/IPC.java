/*
 * Declares a public class IPC with no members.
 */
package com.dortatix.framework.services.device;

public class IPC {

}
