/*
 * Read-only record of a file's absolute path and size; amount starts at one and nothing here
 * changes it.
 */
package com.dortatix.framework.services.switchservice.items;

public class FileType {
	private String absolutePath;
	private long size;
	private int amount = 1;

	public FileType(String path, long size) {
		this.absolutePath = path;
		this.size = size;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public long getSize() {
		return size;
	}

	public int getAmount() {
		return amount;
	}

}
