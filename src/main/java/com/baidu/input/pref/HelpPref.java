/*
 * Opens the help pages. On first use per instance, it unpacks a zipped asset into the app's
 * private files directory. It then asks ImeLauncher to open a file URL under the data path. If
 * that call throws, the page is shown in a WebView dialog that is built once and reused. A new
 * instance extracts the files again, because the flag is kept per instance.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Opens the help pages, extracting them from the assets on first use.
 * 
 */
public final class HelpPref extends Preference {
  private AlertDialog dialog;
  private WebView webView;
  private boolean assetsExtracted;

  public HelpPref(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    assetsExtracted = false;
  }

  protected final void onClick() {
    // A click while the fallback dialog is showing does nothing.
    if (dialog != null && dialog.isShowing()) {
      return;
    }
    Context context = getContext();
    // Extracts the zipped assets if assets extraction hasn't been finished yet.
    byte[] allAssetsBytes;
    byte[] fileBytes;
    ZipEntry zipEntity;
    // The flag is set after the loop even when an exception ends it early, so extraction runs at
    // most once per instance.
    if (!assetsExtracted) {
      allAssetsBytes = AssetFiles.readAssetBytes(getContext(), ResourceCache.dirs[15]);
      ByteArrayInputStream bais = new ByteArrayInputStream(allAssetsBytes);
      ZipInputStream zipInputStream = new ZipInputStream(bais);
      try {
        // Each entry is read fully into memory in 4096-byte chunks before it is written out.
        byte[] buffer = new byte[4096];
        int readLen;
        while ((zipEntity = zipInputStream.getNextEntry()) != null) {
          String fileName = zipEntity.getName();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          while ((readLen = zipInputStream.read(buffer)) > 0) {
            baos.write(buffer, 0, readLen);
          }
          fileBytes = baos.toByteArray();
          zipInputStream.closeEntry();
          // Any previous copy under the same name is removed before it is rewritten (private: the
          // host refuses world-readable files).
          context.deleteFile(fileName);
          FileOutputStream fos = context.openFileOutput(fileName,
              Context.MODE_PRIVATE);
          fos.write(fileBytes);
          fos.close();
        }
	}catch (Exception e) {
      }
      assetsExtracted = true;
    }

    String urlString = ((new StringBuilder())).append("file://").append(AppState.dataPath).append(ResourceCache.dirs[14]).toString();
    try {
      ImeLauncher.launchActivity(context, (byte) 7, urlString);
      return;
    } catch (Exception exception) {
      // The WebView and dialog are created on the first failure only; later failures show the same
      // dialog.
      if (webView == null) {
        webView = new WebView(context);
        webView.loadUrl(urlString);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(AppState.appTitle);
        builder.setView(webView);
        dialog = builder.create();
      }
      dialog.show();
    }
  }
}
