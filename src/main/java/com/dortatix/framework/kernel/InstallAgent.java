/*
 * Copies bundled assets into the app's files directory once per framework version. initialize runs
 * on a new thread. It reads a "boot" marker file to decide whether to copy the "configuration"
 * asset folder, copies it recursively through copyAssets, copyFileOrDir and copyFile, and then
 * writes frameworkVersion into the marker. The returned Promise resolves with null when that
 * thread ends.
 */
package com.dortatix.framework.kernel;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import promise.Promise;

import logging.MessageFormatter;

public class InstallAgent {

  public static void copyAssets(Context ctx, String fromAssetPath, String toPath){
    copyFileOrDir(ctx, fromAssetPath, toPath);
  }

  /**
   * AssetManager.list tells files from folders: an empty listing is handled as a file, and
   * otherwise the folder is created under toPath and each child keeps its path relative to the
   * asset root. For example, "configuration/a.json" lands at toPath + "/configuration/a.json".
   */
  private static void copyFileOrDir(Context ctx, String fromAssetPath, String toPath) {
    AssetManager assetManager = ctx.getAssets();
    String[] assets = null;
    try {
      assets = assetManager.list(fromAssetPath);
      if (assets.length == 0) {
        copyFile(ctx, fromAssetPath, toPath);
      } else {
        String fullPath = toPath + "/" + fromAssetPath;
        File dir = new File(fullPath);
        if (!dir.exists()) {
          dir.mkdirs();
        }
        for (int i = 0; i < assets.length; ++i) {
          copyFileOrDir(ctx, fromAssetPath + "/" + assets[i], toPath);
        }
      }
    } catch (IOException ex) {
    }
  }

  /**
   * Any failure is rethrown as a RuntimeException and may leave a partial destination file. The
   * finally block closes only the streams still open.
   */
  private static void copyFile(Context ctx, String filename, String destPath) {
    AssetManager assetManager = ctx.getAssets();
    InputStream in = null;
    OutputStream out = null;
    try {
      in = assetManager.open(filename);
      String newFileName = destPath + "/" + filename;
      out = new FileOutputStream(newFileName);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        out.flush();
      }
      in.close();
      in = null;
      out.close();
      out = null;
    } catch (Exception ex) {
      // Passes up through copyFileOrDir, which catches only IOException, to initialize, where it
      // marks the copy as failed.
      throw new RuntimeException(ex);
    }finally{
      if(out != null){
        try {
          out.close();
        } catch (IOException e) {
          Log.d("mce", MessageFormatter.format(StringJoins.join("[InstallAgent] (copyFile) Failed to close OutputStream: ", e)));
        }
      }
      if(in != null){
        try {
          in.close();
        } catch (IOException e) {
          Log.d("mce", MessageFormatter.format(StringJoins.join("[InstallAgent] (copyFile) Failed to close InputStream: ", e)));
        }
      }
    }
  }

  public static Promise initialize(Context ctx){
    final Context finalContext = ctx;
    final Promise outPromise = new Promise();

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Defaults to true, so a missing marker, or one that throws while being read, leads to a
        // copy.
        Boolean runInstall = true;
        //Check boothistory to determine if we've done this or not.
        File bootHistoryFile = new File(finalContext.getFilesDir().getAbsolutePath() + "/boot");
        if(bootHistoryFile.exists()){
          BufferedReader br = null;
          FileReader fr = null;
          try {
            fr = new FileReader(bootHistoryFile);
            br = new BufferedReader(fr);
            // Only the first line is read; for an empty marker it is null, which equalsIgnoreCase
            // never matches, so a non-empty version triggers the copy.
            String line = br.readLine();
            br.close();
            fr.close();
            // The copy is skipped if the marker exists and either frameworkVersion is empty or it
            // equals the marker's first line, ignoring case. Otherwise it runs again.
            if(!FrameworkHostService.frameworkVersion.isEmpty()) {
              if (FrameworkHostService.frameworkVersion.equalsIgnoreCase(line)) {
                runInstall = false;
              }
            }else{
              runInstall = false;
            }
          } catch (IOException e) {

          }finally{
            try{
              if(fr != null)
                fr.close();
              if(br != null)
                br.close();
            }catch(Exception ex){
              Log.d("mce", MessageFormatter.format(StringJoins.join("[InstallAgent] (initialize) Failed to close steams1: ", ex)));
            }
          }
        }else{
          try {
            // On first boot the marker is created empty before copying. If frameworkVersion is
            // empty it stays empty, and later runs skip the copy under the empty-version rule
            // above.
            bootHistoryFile.createNewFile();
          } catch (IOException ex) {
          }
        }

        if(runInstall){
          final String[] assetFolders = {"configuration"};
          int size = assetFolders.length;
          boolean copyOk = true;
          try {
            for(int i=0;i<size;i++){
              final String destBasePath = finalContext.getFilesDir().getAbsolutePath();
              String assetSrc = assetFolders[i];
              InstallAgent.copyAssets(finalContext, assetSrc, destBasePath);
            }
          } catch (RuntimeException e) {
            copyOk = false;
            // Without the marker, the next initialize treats the install as a first boot and
            // retries.
            bootHistoryFile.delete();
          }

          FileWriter writer = null;
          BufferedWriter bwriter = null;
          // The marker is rewritten only after a full copy and only with a non-empty version;
          // after a failed copy it has already been deleted.
          if(copyOk && !FrameworkHostService.frameworkVersion.isEmpty()) {
            try {
              writer = new FileWriter(bootHistoryFile, false);
              // The size is positive here because the check above excludes an empty version, and
              // BufferedWriter rejects a size of zero.
              bwriter = new BufferedWriter(writer, FrameworkHostService.frameworkVersion.length());
              bwriter.write(FrameworkHostService.frameworkVersion);
              bwriter.close();
              writer.close();
              bwriter = null;
              writer = null;
            } catch (Exception e) {
              // Unable to  write boothistory.
            }finally{
              try {
                if(bwriter != null)
                  bwriter.close();
                if(writer != null)
                  writer.close();
              } catch (IOException ex) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[InstallAgent] (initialize) Failed to close steams2: ", ex)));
              }
            }
          }
        }

        // Resolves on every path, including failed copies, so the value says nothing about the
        // outcome.
        outPromise.resolve(null);
      }
    }).start();

    return outPromise;
  }
}
