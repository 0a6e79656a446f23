/*
 * Device shell helpers: a parser that turns a hex dump into a Parcel, a getprop reader, and a lazy
 * singleton whose command method always answers "notSupported".
 */
package com.dortatix.shell;

import android.os.Parcel;

import com.dortatix.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

	public static class ShellUtils {
		/**
		 * Skips the first line, reads the hex words between each line's first colon and first
		 * quote as 32-bit ints, then copies all but the first 8 bytes into the returned Parcel,
		 * which the caller must recycle. Input without a newline throws; 16 bytes or fewer give an
		 * empty Parcel, while 5 words (20 bytes) yield the last 12.
		 */
		public static Parcel ParseParcel(String parcel) {
			
			Parcel p = Parcel.obtain();

            String str_lines = parcel;

			str_lines = str_lines.substring(str_lines.indexOf("\n")).replace("\r", "");
			str_lines = str_lines.trim();
			String[] lines = str_lines.split("\n");
			
		
			Parcel accumulator = Parcel.obtain();
			
			for(String line : lines){
				try{
					line = line.substring(line.indexOf(":") + 1, line.indexOf("'"));
					line = line.trim();
					
					String[] vals = line.split(" ");
				
					for(String val : vals){
						
						accumulator.writeInt((int)Long.parseLong(val, 16));
						
					}
				}catch(Exception ex){
					Logger.error("[ShellUtils] (ParseParcel) Exception : " + ex);
				}
			}
		
			if(accumulator.dataSize() > 16){
		    	p.appendFrom(accumulator, 8, accumulator.dataSize() - 8);
		    }		
			accumulator.recycle();
			return p;
			
		}

	}
	
	private static Shell mInstance = null;
	
	public static Shell getInstance(){

		if( mInstance == null )
			mInstance = new Shell();
		return mInstance;
	}
	
	/**
	 * Returns the first line getprop prints, with stderr merged, or "" on no output or failure.
	 */
	public static String readProp(String pathToQuery) {
		Process process = null;
		BufferedReader reader = null;
		try {
			process = new ProcessBuilder().command("/system/bin/getprop", pathToQuery).redirectErrorStream(true).start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			return (line != null) ? line : "";
		} catch (Exception e) {
			Logger.error("[ShellUtils] (readProp) Exception : " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return "";
	}
	
	private Shell(){
		
	}
	
	public String SendCommand(String command){
		return "notSupported";
	}
}
