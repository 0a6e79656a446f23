package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Writes one received item and reads one item to send. This base answers NotSupported for a type
 * that cannot be written (apps); the subclasses write their type.
 */
public class TransferHandler {

    /**
     * Both phones cut a file into chunks of this size, so the receiver knows how many frames follow.
     */
    public static final int CHUNK_SIZE = 32 * 1024;

    protected final JSONObject details;

    public TransferHandler(JSONObject item) {
        JSONObject itemDetails = item.optJSONObject("details");
        details = itemDetails != null ? itemDetails : new JSONObject();
    }

    public boolean shouldReadFromSocket() {
        return false;
    }

    public boolean shouldWriteToSocket() {
        return false;
    }

    public TransferableContentItemStatus writeContentItem(Context context) {
        return TransferableContentItemStatus.NotSupported;
    }

    public long getSize() {
        return details.optLong("size", 0);
    }

    public int getNumberOfChunks() {
        return (int) ((getSize() + CHUNK_SIZE - 1) / CHUNK_SIZE);
    }

    public FileOutputStream prepareFileOutputStream() throws IOException {
        throw new IOException("Not a file item");
    }

    public void writeChunksFromSocket(Context context, FileOutputStream outputStream, byte[] chunk) throws IOException {
        outputStream.write(chunk);
    }

    public TransferableContentItemStatus closeOutputStream(Context context, FileOutputStream outputStream, long size) throws IOException {
        outputStream.close();
        return TransferableContentItemStatus.NotSupported;
    }

    public InputStream getReadStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    /**
     * Hands the first size bytes of the stream on in chunks of CHUNK_SIZE, then reports done.
     */
    public void writeStreamToSocket(InputStream stream, int size, MultimediaHandler.EventCallback callback) {
        try {
            int remaining = size;
            while (remaining > 0) {
                byte[] chunk = new byte[Math.min(CHUNK_SIZE, remaining)];
                int read = 0;
                while (read < chunk.length) {
                    int count = stream.read(chunk, read, chunk.length - read);
                    if (count < 0) {
                        throw new IOException("File ended before " + size + " bytes");
                    }
                    read += count;
                }
                callback.onChunkAvailable(chunk, read);
                remaining -= read;
            }
            stream.close();
            callback.onDone(TransferableContentItemStatus.Ok);
        } catch (IOException exception) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            callback.onError(exception.toString());
        }
    }

    /**
     * True when the app holds the permission.
     */
    protected static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
