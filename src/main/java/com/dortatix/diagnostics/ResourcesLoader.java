/*
 * Loads drawables, fonts and SVG images by name, either from the app's assets under
 * diagnosticsResources/ or from a device folder, as chosen by bOnDeviceApplication, and keeps each
 * loaded result in a per-name map so repeated requests return the same object. Asset fonts and
 * SVGs are first copied into the cache directory by createFileFromInputStream and then read back
 * as files, while asset drawables are decoded straight from the stream. Sounds go through a single
 * cache file, musicfile.mp3, which DeleteSoundFile removes. SVGs can also come from a web URL or a
 * Base64 string, and GetInstance hands out one shared instance.
 */
package com.dortatix.diagnostics;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import strings.StringJoins;

import svg.SvgResource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import svgparser.SvgParser;

import logging.MessageFormatter;

/*
  Singleton that loads resources such as images, fonts, SVGs and sounds
  and caches them.
 */

public class ResourcesLoader{

	private Context m_ctxContext;
	private static ResourcesLoader m_Instance;
	/**
	 * Caches keyed by the exact string passed in, so two spellings of the same path are loaded and
	 * stored separately; the SVG map is shared by the device and web lookups.
	 */
	private HashMap<String, Drawable> m_DrawablesMap;
	private HashMap<String, Typeface> m_TypefaceMap;
	private HashMap<String, SvgResource> m_SVGMap;
	private	AssetManager m_assetManager;
	/**
	 * Prefix joined to resource names by plain concatenation, so it must end with a separator: the
	 * default plus "img.png" gives data/local/tmp/hwd_res/img.png.
	 */
	String m_resourceFolder;

	//When true, resources are read from the assets folder ("diagnosticsResources/"),
	//otherwise from m_resourceFolder.
	private boolean bOnDeviceApplication;

	private ResourcesLoader(Context ctxContext)	{
		m_ctxContext = ctxContext;
		m_TypefaceMap = new HashMap();
		m_DrawablesMap = new HashMap();
		m_SVGMap = new HashMap();
		m_assetManager = m_ctxContext.getAssets();
		m_resourceFolder = "data/local/tmp/hwd_res/";
		bOnDeviceApplication = true;
	}

	/**
	 * The instance is built on the first call only; later calls ignore their context and return
	 * the first instance. There is no locking around the null check.
	 */
	public static ResourcesLoader GetInstance(Context ctxContext){
		if(m_Instance == null)
			m_Instance = new ResourcesLoader(ctxContext);
		return m_Instance;
	}

	/**
	 * Copies the stream into a file with the same relative name under the cache directory,
	 * creating subfolders, so "fonts/a.ttf" becomes cache/fonts/a.ttf and any existing copy is
	 * overwritten. Data moves 1024 bytes at a time: 2500 bytes take writes of 1024, 1024 and 452.
	 * The input stream is closed here too, and any IOException gives null.
	 */
	private File createFileFromInputStream(InputStream inputStream, String inputStreamName){
		File newFile = null;
		FileOutputStream outputStream = null;
		try {
			newFile = new File(m_ctxContext.getCacheDir(), inputStreamName);
			newFile.getParentFile().mkdirs();
			outputStream = new FileOutputStream(newFile);
			byte[] buffer = new byte[1024];
			int length = 0;
			while((length=inputStream.read(buffer)) > 0)
				outputStream.write(buffer, 0, length);
			outputStream.close();
			// Nulled after closing so the finally block does not close the output a second time.
			outputStream=null;
			inputStream.close();
		}catch(IOException e) {
			Log.d("mce",MessageFormatter.format("[ResourcesLoader] (createFileFromInputStream) Exception: "+e));
			newFile = null;
		}finally {
			try {
				if (outputStream != null) outputStream.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				Log.d("mce",MessageFormatter.format("[ResourcesLoader] (createFileFromInputStream) failed to release outputStream"));
			}
		}
		return newFile;
	}
	/**
	 * Reads the whole file into one array sized from file.length(). Returns null if the size does
	 * not fit in an int, if the stream ends before the array is full, or on any exception.
	 */
	private byte[] getBytesFromFile(File file) {
		byte[] bytes=null;
		InputStream is = null;
		long length = file.length();
		if (length > Integer.MAX_VALUE)
			return null;

		bytes = new byte[(int)length];
		try {
			is = new FileInputStream(file);

			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so offset advances until the array is full
			// or the stream ends: a 3000-byte file read as 2048 and then 952 stops at offset 3000.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0)
				offset += numRead;

			is.close();

			if (offset < bytes.length)
				return null;

		}catch (Exception e) {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ee) {}
			}
			bytes=null;
		}
		return bytes;
	}
	//THis method is for reading a file which has to be exclusively on the device
	//i.e., cannot be read from the assets folder
	private String getTextFromFile(File file){
		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new FileReader(file));
			// Each line gets a '\n' appended, so the text always ends with one and "\r\n" endings
			// become "\n"; a read error returns null instead.
			for(String currentLine = bufferedReader.readLine();currentLine!=null;currentLine = bufferedReader.readLine())
				builder.append(currentLine).append('\n');
		}catch(IOException e)
		{
			return null;
		}finally
		{
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {}
			}
		}
		return builder.toString();
	}

	/**
	 * Removes the musicfile.mp3 copy written by the resource-folder branch of
	 * GetExternalFileMediaPlayer; the result of delete is ignored, so a missing file is not an
	 * error.
	 */
	public void DeleteSoundFile(){
		File soundFile = new File(m_ctxContext.getApplicationContext().getCacheDir()+"/musicfile.mp3");
		soundFile.delete();
	}

	/**
	 * Returns the cached drawable if present, otherwise decodes it from the asset stream or from
	 * m_resourceFolder plus the name. Only non-null results are cached, so a name that fails is
	 * retried on every call, and any exception gives null.
	 */
	public Drawable GetDrawableResourceFromDevice(String sResourceURL){
		
		Drawable drawableResource = null;

		if(m_DrawablesMap.containsKey(sResourceURL)) {
			drawableResource = m_DrawablesMap.get(sResourceURL);
		}
		else{
			try {

				if(bOnDeviceApplication) {
					InputStream is = m_assetManager.open("diagnosticsResources/" + sResourceURL);
					try {
						drawableResource = Drawable.createFromStream(is, sResourceURL); //second parameter is the source name of the drawable
					} finally {
						is.close();
					}
				} else {
					drawableResource = Drawable.createFromPath(m_resourceFolder+sResourceURL);
				}

				if(drawableResource != null)
					m_DrawablesMap.put(sResourceURL, drawableResource);
			}catch(Exception e) {
				drawableResource = null;
			}

		}
		return drawableResource;
	}

	/*Returns a prepared MediaPlayer: for the default ringtone when bOnDeviceApplication is set,
	  otherwise for the sound file sURL from the resource folder, copied to musicfile.mp3 in the cache.*/
	public MediaPlayer GetExternalFileMediaPlayer(String sURL, String curAudioOutput, Boolean channel){
		MediaPlayer newMediaPlayer = null;
		File soundFile;
		byte[] audioBytes;
		// In this branch sURL is not used: the player gets the device's default ringtone, whose
		// file path is found by matching the ringtone title in GetRealPathFromURI.
		if(bOnDeviceApplication) {
			Uri currentNotification = RingtoneManager.getActualDefaultRingtoneUri(m_ctxContext, RingtoneManager.TYPE_RINGTONE);
			final Ringtone audioRingtone = RingtoneManager.getRingtone(m_ctxContext.getApplicationContext(), currentNotification);
			FileInputStream fis =null;
			try {
				String audioFullAddress = GetRealPathFromURI(currentNotification, m_ctxContext, audioRingtone.getTitle(m_ctxContext));
				fis = new FileInputStream(audioFullAddress);
				newMediaPlayer = new MediaPlayer();
				newMediaPlayer.setDataSource(fis.getFD());
				// On API 26 and up with "Earpiece" output, channel true keeps the music stream and
				// false uses the voice call stream; every other case plays on the music stream.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && curAudioOutput.equals("Earpiece")){
					AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
					attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
					if (channel)
						attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
					else
						attributesBuilder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
					newMediaPlayer.setAudioAttributes(attributesBuilder.build());
				} else {
					newMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}

				newMediaPlayer.prepare();
			} catch (Exception ex) {
				Log.d("mce",MessageFormatter.format("[ResourcesLoader] (GetExternalFileMediaPlayer) couldn't play sound file exception1 "+ex));
				// The partly set up player is released so a failure does not leave it holding
				// resources.
				if (newMediaPlayer != null) newMediaPlayer.release();
				newMediaPlayer = null;
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException ioe) {
					Log.d("mce",MessageFormatter.format("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close resources_1"));
				}
			}
			return newMediaPlayer;
		} else {
			FileOutputStream fos = null;
			FileInputStream fis = null;
			InputStream inputStream=null;
			try {
				if(bOnDeviceApplication) {
					inputStream = m_assetManager.open("diagnosticsResources/" + sURL);
					soundFile = createFileFromInputStream(inputStream, sURL);
					inputStream.close();
					inputStream=null;
					audioBytes = getBytesFromFile(soundFile);
				} else {
					// Here sURL is a path under m_resourceFolder; the file is read fully and
					// rewritten to musicfile.mp3 in the cache, replacing the previous sound, and
					// the player opens that copy by file descriptor.
					soundFile = new File(m_resourceFolder+sURL);
					audioBytes = getBytesFromFile(soundFile);
				}

				// An unreadable or empty file returns null before any player is created.
				if (audioBytes == null || audioBytes.length <= 0) {
					return null;
				}
				File musicFile = new File(m_ctxContext.getApplicationContext().getCacheDir() + "/musicfile.mp3");
				fos = new FileOutputStream(musicFile);
				fos.write(audioBytes);
				fos.close();
				fos=null;
				newMediaPlayer = new MediaPlayer();
				fis = new FileInputStream(musicFile);
				newMediaPlayer.setDataSource(fis.getFD());
				// Same output routing as in the ringtone branch above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && curAudioOutput.equals("Earpiece")){
					AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
					attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
					if (channel)
						attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
					else
						attributesBuilder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
					newMediaPlayer.setAudioAttributes(attributesBuilder.build());
				} else {
					newMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				newMediaPlayer.prepare();
			}catch (IOException es) {
				Log.d("mce", MessageFormatter.format("[ResourcesLoader] (GetExternalFileMediaPlayer) couldn't play sound file exception2 " + es));
				newMediaPlayer = null;
			} finally {
				try {
					if (inputStream != null) inputStream.close();
				} catch (Exception ioe) {
					Log.d("mce",MessageFormatter.format(StringJoins.join("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close inputStream ",ioe)));
				}
				try {
					if (fis != null) fis.close();
				} catch (Exception ioe) {
					Log.d("mce",MessageFormatter.format(StringJoins.join("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close fis ",ioe)));
				}
				try {
					if (fos != null) fos.close();
				} catch (IOException ioe) {
					Log.d("mce",MessageFormatter.format(StringJoins.join("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close fos ",ioe)));
				}
			}
		}
		return newMediaPlayer;
	}

	/**
	 * Asset SVGs are copied to the cache and read back as text, then parsed from that text's bytes
	 * in the platform default charset. The parser's result is stored under URL, and any exception
	 * is logged and gives null.
	 */
	public SvgResource GetSVGResourceFromDevice(String URL) {

		SvgResource svg = null;

		if (m_SVGMap.containsKey(URL)) {
			svg = m_SVGMap.get(URL);
		} else{
			try {

				File f;
				if (bOnDeviceApplication) {
					InputStream is = m_assetManager.open("diagnosticsResources/" + URL);
					f = createFileFromInputStream(is, URL);
				} else {
					f = new File(m_resourceFolder+URL);
				}

				if (f != null) {
					String s = getTextFromFile(f);
					InputStream stream = new ByteArrayInputStream(s.getBytes());
					svg = SvgParser.parse(stream);

					m_SVGMap.put(URL, svg);
				}
			} catch (Exception e) {
				Log.e("mce",MessageFormatter.format("MCELog",StringJoins.join("[ResourcesLoader] (GetSVGResourceFromDevice) Exception: ", e)));
				svg = null;
			}
		}
		return svg;
	}

	/**
	 * Uses the same SVG map as GetSVGResourceFromDevice, so a URL fetched once is served from
	 * memory afterwards. Any failure, including a malformed URL, gives null and stores nothing.
	 */
	public SvgResource GetSVGResourceFromWeb(String imageURL) {

		SvgResource svg = null;

		if (m_SVGMap.containsKey(imageURL)) {
			svg = m_SVGMap.get(imageURL);
		} else{
			try {
				URL url = new URL(imageURL);
				svg = SvgParser.parse(url.openStream());
				m_SVGMap.put(imageURL, svg);
			} catch (Exception e) {
				svg = null;
			}
		}

		return svg;
	}

	/*Loads the font from the assets folder (through a file in the cache) or from the
	* resource folder and caches it. Returns null if the font cannot be loaded.
	*/

	public Typeface LoadFont(String fontURL) {
		Typeface font;
		if (m_TypefaceMap.containsKey(fontURL)){
				font = m_TypefaceMap.get(fontURL);
		}
		else{
			try {

				if(bOnDeviceApplication) {
					InputStream is = m_assetManager.open("diagnosticsResources/" + fontURL);
					File fontFile = createFileFromInputStream(is, fontURL);
					if (fontFile != null)
						font = Typeface.createFromFile(fontFile);
					else
						font = null;
				} else {
					File f = new File(m_resourceFolder+fontURL);
					font = Typeface.createFromFile(f);
				}
				// A null font is not stored, so the next call for the same name tries to load it
				// again.
				if (font != null)
					m_TypefaceMap.put(fontURL, font);
			} catch (Exception e) {
				font = null;
			}
		}
		return font;
	}

	/**
	 * Decodes with Base64.DEFAULT and parses the resulting bytes; results are not cached, and
	 * parser exceptions are logged and return null.
	 */
	public SvgResource base64StringToSVG(String svgAsString) {

		InputStream stream = new ByteArrayInputStream(Base64.decode(svgAsString, Base64.DEFAULT));

		try {
			return SvgParser.parse(stream);
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format(StringJoins.join("[ResourcesLoader] (base64StringToSVG) Exception: ", e)));
			return null;
		}
	}

	/**
	 * Queries the content URI and returns the "_data" column of the first row whose title equals
	 * fName, or null if none matches. If the resolver returns no cursor, the URI's own path is
	 * returned. The counter caps the scan at getCount rows, and the cursor is closed on every
	 * exit.
	 */
	private String GetRealPathFromURI(Uri contentUri, Context ctx, String fName){
		Cursor cursor = ctx.getContentResolver().query(contentUri, null, null,null, null);
		if (cursor == null){
			return contentUri.getPath();
		}
		else{
			int counter = 0;
			try {
				while (cursor.moveToNext() && counter < cursor.getCount()){
					counter++;
					String ttlStr = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
					if (fName.equals(ttlStr)) {
						return cursor.getString(cursor.getColumnIndex("_data"));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Affects later loads only; names already in the maps keep their cached objects.
	 */
	public void setResourceFolder(String s) {
		m_resourceFolder = s;
	}

}
