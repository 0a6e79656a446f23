package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Files (images, videos, audio, documents): the sender streams the file in chunks, the receiver
 * writes them under its type's public directory, by the file's name.
 */
public class MultimediaHandler extends TransferHandler {

    private final File targetFile;

    public MultimediaHandler(JSONObject item, Transfer.SupportedTypes type) {
        super(item);
        String name = new File(details.optString("name", new File(details.optString("path")).getName())).getName();
        targetFile = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), name);
    }

    @Override
    public boolean shouldReadFromSocket() {
        return true;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return true;
    }

    @Override
    public FileOutputStream prepareFileOutputStream() throws IOException {
        targetFile.getParentFile().mkdirs();
        return new FileOutputStream(targetFile);
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, FileOutputStream outputStream, long size) throws IOException {
        outputStream.close();
        if (targetFile.length() != size) {
            return TransferableContentItemStatus.GeneralError;
        }
        MediaScannerConnection.scanFile(context, new String[] {targetFile.getPath()}, null, null);
        return TransferableContentItemStatus.Ok;
    }

    /**
     * The public directory that received files of the type are written to.
     */
    private static String getDirectory(Transfer.SupportedTypes type) {
        switch (type) {
            case Images:
                return Environment.DIRECTORY_PICTURES;
            case Videos:
                return Environment.DIRECTORY_MOVIES;
            case Audio:
                return Environment.DIRECTORY_MUSIC;
            default:
                return Environment.DIRECTORY_DOCUMENTS;
        }
    }

    public interface EventCallback {
        void onChunkAvailable(byte[] chunk, int size);

        void onDone(TransferableContentItemStatus status);

        void onError(String message);
    }
}
