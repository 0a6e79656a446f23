/*
 * Empty abstract base type declaring no members or behavior.
 */
package com.dortatix.framework.services.connectivity;

abstract public class ConnectivityBase {
}
