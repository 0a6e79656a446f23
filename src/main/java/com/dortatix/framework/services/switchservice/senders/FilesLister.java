/*
 * Walks external storage once, sorting files by extension into image, video and audio lists and
 * adding up each group's byte size, and exposes the result through a lazily created single
 * instance. The constructor runs the whole scan, so the first getInstance call waits until it
 * finishes and later calls return the same lists without scanning again. getFiles hands out the
 * three lists by key, and getCount turns their sizes and byte totals into one JSON entry per media
 * type.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.os.Environment;

import com.dortatix.framework.services.switchservice.items.FileType;
import com.dortatix.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesLister {
	private ArrayList<FileType> mListOfImages = new ArrayList<FileType>();
	private ArrayList<FileType> mListOfVideos = new ArrayList<FileType>();
	private ArrayList<FileType> mListOfAudio = new ArrayList<FileType>();
	
	/**
	 * Maps "images", "videos" and "audio" to the same list objects held in the three fields above,
	 * so both views always agree.
	 */
	private HashMap<String, ArrayList<FileType>> mMapOfFiles = new HashMap<String, ArrayList<FileType>>();
	
	private static FilesLister filesLister;
	
	private static final String [] imageFormats = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".tiff", ".tif"};
	private static final String [] videoFormats = {".mkv", ".avi", ".mp4", ".mpg", ".mpeg", ".wmv", ".mov"};
	private static final String [] audioFormats = {".mp3", ".mid", ".wav", ".wma", ".flac", ".m4a"};
	
	/**
	 * Byte totals kept next to the lists; getCount reports each one beside its list's size.
	 */
	private long mSizeImages = 0;
	private long mSizeVideos = 0;
	private long mSizeAudio = 0;
	
	private FilesLister(){
		mMapOfFiles = scanRecursively(Environment.getExternalStorageDirectory());
	}
	
	public Map<String, ArrayList<FileType>> getFiles(){
		return mMapOfFiles;
	}

	/**
	 * Builds three objects, each with a type and a data array holding one object of amount and
	 * size. A JSONException is logged and whatever was added before it is returned.
	 */
	public JSONArray getCount(){
		JSONArray retval = new JSONArray();
		JSONObject images = new JSONObject();
		JSONObject videos = new JSONObject();
		JSONObject audio = new JSONObject();
		
		try {
			images.put("type", "images");
			images.put("data", new JSONArray());
			
			JSONObject jsonImages = new JSONObject();
			jsonImages.put("amount", mListOfImages.size());
			jsonImages.put("size", mSizeImages);
			
			images.getJSONArray("data").put(jsonImages);
			
			videos.put("type", "videos");
			videos.put("data", new JSONArray());
			
			JSONObject jsonVideos = new JSONObject();
			jsonVideos.put("amount", mListOfVideos.size());
			jsonVideos.put("size", mSizeVideos);
			
			videos.getJSONArray("data").put(jsonVideos);
			
			audio.put("type", "audio");
			audio.put("data", new JSONArray());
			
			JSONObject jsonAudio = new JSONObject();

			jsonAudio.put("amount", mListOfAudio.size());
			jsonAudio.put("size", mSizeAudio);

			audio.getJSONArray("data").put(jsonAudio);
			
			retval.put(images);
			retval.put(videos);
			retval.put(audio);
			
		} catch (JSONException e) {
			Logger.log("[FileLister] Exception while trying to prepare itemCount: " + e.toString());
		}
		
		return retval;
	}
	
	/**
	 * The scan runs only on the first call, so files added to storage afterwards are not seen by
	 * later callers.
	 */
	public static FilesLister getInstance(){
		if(filesLister == null){
			filesLister = new FilesLister();
		}
		
		return filesLister;
	}
	
	/**
	 * Every level of the recursion adds to the same instance lists, so the maps returned by inner
	 * calls can be dropped and the outermost map still holds every file found.
	 */
	private HashMap<String,ArrayList<FileType>> scanRecursively(File dir){
		File list[] = dir.listFiles();
        String curFileName;
        HashMap<String,ArrayList<FileType>> retval = new HashMap<String, ArrayList<FileType>>();
        if (list != null) {
             for( File f : list) {
            	 // The .nomedia marker is looked up in the directory being listed, so it leaves
            	 // out that folder's own files but not its subfolders, which are checked
            	 // separately when the recursion reaches them.
            	 String nomedia = dir.getPath() + "/.nomedia";
            	 File noMediaFile = new File(nomedia);
                 if(f.isDirectory()) {
                	 // Hidden directories are not entered; hidden files inside a visible directory
                	 // are still sorted.
                	 if(!f.isHidden()) {
                		 scanRecursively(f);
                	 }
                 }
                 else {
                     curFileName = f.getAbsolutePath();
                     
                     if(!noMediaFile.exists()){
	                     // Categories are tried in the order images, videos, audio, and a file
	                     // lands only in the first one whose extension matches.
	                     if (scanForFormats(curFileName, imageFormats)){
	                    	 long size = f.length();
	                    	 mListOfImages.add(new FileType(f.getAbsolutePath(), size));
	                    	 mSizeImages += size;	                    	 
	                     } else if (scanForFormats(curFileName,videoFormats)) {
	                    	 long size = f.length();
	                    	 mListOfVideos.add(new FileType(f.getAbsolutePath(), size));
	                    	 mSizeVideos += size;	                    	 
	                     } else if (scanForFormats(curFileName,audioFormats)) {
	                    	 long size = f.length();
	                    	 mListOfAudio.add(new FileType(f.getAbsolutePath(), size));
	                    	 mSizeAudio += size;
	                     }
                     }
                 }
             }
        }
        
        retval.put("images", mListOfImages);
        retval.put("videos", mListOfVideos);
        retval.put("audio", mListOfAudio);
        
        return retval;
	}
	
	/**
	 * Lowercases with a fixed locale before comparing, so "Clip.MP4" matches ".mp4" whatever the
	 * device language is.
	 */
	private boolean scanForFormats(String filename, String[] types) {
		boolean retval = false;
		
		for(String f: types) {
			if (filename.toLowerCase(Locale.ENGLISH).endsWith(f)) {
				retval = true;
				break;
			}
		}
		
		return retval;
	}

}
