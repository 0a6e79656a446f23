package com.dortatix.framework.services.switchservice.receivers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SocketUtils;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchFileReceiver extends SwitchReceiver implements Runnable {
    private static final int BUFFER_SIZE      = 1024*32;
    private static final int SERVER_SOCKET_TIMEOUT = 5000; // Five seconds timeout
    private HashMap<String, Integer> mCount;
    private Context mContext = null;
    private int mPortNumber = 0;
    private int mTotalCount = 0;
    private boolean mRun = true;
    private Promise mPromise;
    private Socket mSocket;
    private BufferedInputStream mIS;
    private BufferedOutputStream mOS;
    ServerSocket mTargetSocket;
    FileOutputStream mFileOutputStream = null;

    public SwitchFileReceiver(Context context, Promise promise)
    {
	    this.mContext = context;
        mPromise = promise;
    }

    protected int getCount(String type) {
        return mCount.containsKey(type) ? mCount.get(type) : 0;
    }

    private boolean isRunning() {
	    return mRun;
    }

    private boolean connectToSocket() {
	    boolean success = true;
	    try {
	       Logger.log("[SwitchFileReceiver] Target device Trying to log in");
	       mTargetSocket = new ServerSocket();
	       mTargetSocket.setReuseAddress(true);
		    Logger.log("[SwitchFileReceiver] Target device Binding...");
		    mPortNumber = SocketUtils.findPort(mTargetSocket);
		    mTargetSocket.setSoTimeout(SERVER_SOCKET_TIMEOUT);
		    Logger.log("[SwitchFileReceiver] Target device Waiting for target...");
		    notifyInitiated();
		    mSocket = mTargetSocket.accept();
		    Logger.log("[SwitchFileReceiver] SwitchFileReceiver Connected");
		    mIS = new BufferedInputStream(mSocket.getInputStream());
		    mOS = new BufferedOutputStream(mSocket.getOutputStream());

	    }
		catch(Exception e) {
			Logger.log("[SwitchFileReceiver] connectToSocket - Exception while trying to connectToSocket " + e.toString());
		    success = false;
		    try {
			    if (mTargetSocket != null && !mTargetSocket.isClosed()) {
				    mTargetSocket.close();
			    }
		    } catch (IOException ioe) {
			    Logger.log("[SwitchFileReceiver] connectToSocket - closing server socket has error, " + ioe);
		    }
	    }

	    return success;
    }


    private SwitchErrorCode getNextItemFromSocket() {
        byte[] sizeInBytes = new byte[8];
        byte[] metaLengthInBytes = new byte[4];
        JSONObject metaData = new JSONObject();
        SwitchErrorCode result = SwitchErrorCode.OK;
        long size;
        int metaLength;
	    try {
		    Logger.log("[SwitchFileReceiver] getNextItemFromSocket - got next item");

		    long read = 0;

		    read += readFully(sizeInBytes, 8);
		    ByteBuffer buffer = ByteBuffer.wrap(sizeInBytes);
		    buffer.order(ByteOrder.LITTLE_ENDIAN);
		    size = buffer.getLong();

		    Logger.log("[SwitchFileReceiver] getNextItemFromSocket - got length " + size);
		    if (size == 0) {
		        result = SwitchErrorCode.GENERAL_ERROR;
                stop(result);
            } else {
		        read += readFully(metaLengthInBytes, 4);
                ByteBuffer metaLengthBuffer = ByteBuffer.wrap(metaLengthInBytes);
			    metaLengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
			    metaLength = metaLengthBuffer.getInt();

			    Logger.log("[SwitchFileReceiver] getNextItemFromSocket - got length of meta " + metaLength);

			    byte[] metaBytes = new byte[metaLength];

			    Logger.log("[SwitchFileReceiver] getNextItemFromSocket - started reading meta ");
			    read += readFully(metaBytes, metaLength);
			    Logger.log("[SwitchFileReceiver] getNextItemFromSocket - got meta ");
			    String metaString = new String(metaBytes);
			    Logger.log("[SwitchFileReceiver] getNextItemFromSocket - start reading buffer ");
                metaData = new JSONObject(metaString);

			    int bytes;
			    int totalRead = 0;
			    byte[] buf = new byte[BUFFER_SIZE];

                // Remaining payload size after the header and metadata already read
			    size -= read;
			    if (!isDone(metaData)) {
						if (createFile(metaData)) {
							mFileOutputStream = new FileOutputStream(new File(metaData.getString("path")));
							do {
								bytes = mIS.read(buf, 0, buf.length);
								if (bytes == -1) {
									mFileOutputStream.close();
									new File(metaData.getString("path")).delete();
									throw new IOException("Stream ended before payload was complete");
								}
								mFileOutputStream.write(buf, 0, bytes);
								totalRead += bytes;
							}
							while (bytes != -1 && totalRead < size);
						} else {
							while (totalRead < size && (bytes = mIS.read(buf, 0, (int) Math.min(buf.length, size - totalRead))) != -1) {
								totalRead += bytes;
							}
						}
			    } else {
				    result = SwitchErrorCode.FINISHED;
				    stop(result);
				    return result; // we already given an answer of "done"
			    }
            }
	    }
		catch (Exception e) {
			Logger.log("[SwitchFileReceiver] Exception (receiveFiles): " + e.toString());
            result = SwitchErrorCode.GENERAL_ERROR;
            stop(result);
	    }
        finally {
		        try {
			        if(mFileOutputStream != null)
				        mFileOutputStream.close();
		        }
		        catch (Exception e) {
				        Logger.log("[SwitchFileReceiver] Error while trying to close FileOutputStream " + e);
		        }
        }


        try {
            String type = metaData.getString("type");
            if (!mCount.containsKey(type)) {
                mCount.put(type,0);
            }

            mCount.put(type, mCount.get(type) + metaData.getInt("amount"));
        } catch (JSONException e) {
            Logger.log("[SwitchFileReceiver] Error while trying to get amount from metaData " + e);
        }

        notifyProgress(metaData);
        return result;
    }

	private boolean createFile(JSONObject metaData) {
		Logger.log("[SwitchFileReceiver] create new file started, " + metaData);
		File dir = null;
		File file = null;
		boolean ans = false;
		try {
			String path = metaData.getString("path");
			dir = new File(path.substring(0, path.lastIndexOf("/")));
			file = new File(path);
			// The sender lists files under its external storage; a path outside ours is not written.
			ans = file.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator);
		}
		catch (JSONException | StringIndexOutOfBoundsException | IOException e) {}

		if (ans) {
			if (!dir.exists()) {
				dir.mkdirs();
				Logger.log("[SwitchFileReceiver] create new file created file");
			}

			if (file != null && !file.exists()) {
				try {
					file.createNewFile();
					refreshGallery(file);
				} catch (IOException e) {
					Logger.log("[SwitchFileReceiver] failed to create new file");
					ans = false;
				}
			}
		}

		return ans;
	}

    private int readFully(byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = mIS.read(b, total, len - total);
            if (n == -1) {
                throw new IOException("Stream ended before data was complete");
            }
            total += n;
        }
        return total;
    }

    private void refreshGallery(File file) {
	    MediaScannerConnection.scanFile(mContext, new String[] { file.toString() },
			    null,
			    new MediaScannerConnection.OnScanCompletedListener() {
				    public void onScanCompleted(String path, Uri uri) {
					    Log.i("ExternalStorage", "Scanned " + path + ":");
					    Log.i("ExternalStorage", "-> uri=" + uri);
				    }
			    });
    }

    private void signalResult(SwitchErrorCode code) {
        try {
            int errorCode = code.ordinal();
            byte[] errorCodeInBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(errorCode).array();
	        mOS.write(errorCodeInBytes, 0, errorCodeInBytes.length);
	        mOS.flush();
	        Logger.log("[SwitchFileReceiver] signal result -  result sent " + code);
	    }
		catch (Exception e) {
			Logger.log("[SwitchFileReceiver] Exception in signalResult -" + e.toString());
	    }
    }

	private boolean isDone(JSONObject metaData) throws JSONException {
		Logger.log("[SwitchFileReceiver] checking if done");
		boolean res = false;

		if (metaData.getString("type").equals(SwitchErrorCode.FINISHED.name())) {
			mTotalCount = metaData.getInt("amount");
			res = true;
			Logger.log("[SwitchFileReceiver] done, send response to source device, mTotalCount: " + mTotalCount);
		}

		return res;
	}

    private void notifyProgress(JSONObject metaData) {
        JSONObject progressEvent = new JSONObject();
        JSONObject progressInfo = new JSONObject();
        try {
            String type = metaData.getString("type");
            progressInfo.put("progressInfo", new JSONObject());
            progressInfo.getJSONObject("progressInfo").put(type, new JSONObject());
            progressInfo.getJSONObject("progressInfo").getJSONObject(type).put("receivedItems", getCount(type));
            Logger.log("[SwitchFileReceiver] notifyProgress sending progress: " + getCount(type));
            progressEvent.put("name", "progress");
            progressEvent.put("data",progressInfo);
            mPromise.event(progressEvent);
        }
        catch(JSONException je) {
            Logger.log("[SwitchFileReceiver] Exception while trying to post progress " + je.toString());
        }
    }


    private void notifyDone() {
	    try {
		    Runtime.getRuntime()
				    .exec("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://"
						    + Environment.getExternalStorageDirectory());
	    } catch (IOException e) {
		    Logger.log("[SwitchFileReceiver] notifyDone error rereshing gallery: " + e);
	    }

	    mPromise.resolve(SwitchErrorCode.FINISHED);
	    Logger.log("[SwitchFileReceiver] notifyProgress finished, closing ");
    }

    private void notifyInitiated() {
        JSONObject initiatedEvent = new JSONObject();
        try {
            initiatedEvent.put("name", "initiated");
            initiatedEvent.put("data", new JSONObject());
            initiatedEvent.getJSONObject("data").put("type", "media");
            initiatedEvent.getJSONObject("data").put("port", mPortNumber);
            Logger.log("[SwitchFileReceiver] Initiated event: " + initiatedEvent);
            mPromise.event(initiatedEvent);
        } catch (JSONException je) {
            Logger.log("[SwitchItemSender] notifyInitiated - Exception " + je.toString());
        }
    }

    @Override
    public void run() {
	    mCount = new HashMap<String, Integer>();
	    if (connectToSocket()) {
		    while (isRunning()) {
			    SwitchErrorCode errorCode = getNextItemFromSocket();
			    if (errorCode.equals(SwitchErrorCode.FINISHED)) {
			        notifyDone();
			    } else {
			        signalResult(errorCode);
                }
		    }
	    }

    }

	public void stop(SwitchErrorCode switchErrorCode) {
		mRun = false;
		signalResult(switchErrorCode);

		try {
			if (mSocket != null && !mSocket.isClosed()) {
				mSocket.close();
				mSocket = null;
			}
			if (mTargetSocket != null && !mTargetSocket.isClosed()) {
				mTargetSocket.close();
				mTargetSocket = null;
			}
		} catch (IOException e) {
			Logger.log("[SwitchFileReceiver] stop, closing socket has error, " + e);
		}
    }
}
