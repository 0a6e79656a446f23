package com.dortatix.framework.services.switchservice;

import com.dortatix.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class SocketUtils {

	/**
	 * Tries to find a port to use for the socket.
	 */
	public static int findPort(ServerSocket serverSocket) {
		int socketPort = 0;
		boolean foundPort = false;

		// Looking for available port
		while (!foundPort) {
			// random number between 0 and 9999 + 1024
			socketPort = (int) (Math.random() * 9999) + 1024;
			try {
				serverSocket.bind(new InetSocketAddress(socketPort));
				foundPort = true;
			} catch (IOException ex) {
				// This exception thrown when port in use.
				Logger.log("[SocketUtils] failed to connect to port: " + socketPort + " Exception: " + ex.toString());
			}
		}
		return socketPort;
	}
}
