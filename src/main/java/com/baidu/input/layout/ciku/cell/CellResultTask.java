/*
 * Applies results of the cell update flow on the UI thread; LocalCellAdapter.toUI posts it. Type 7
 * answers the version request started in downloadSelected: a "T" reply starts a type 8
 * DownloadTask for the current cell, and any other reply is shown as an error. Type 8 answers that
 * download: the file's first four bytes decide whether it is installed through CellManager or read
 * as an error reply. Along the way it reads and sets the adapter's currentCell, installedCell and
 * uploadTask.
 */
package com.baidu.input.layout.ciku.cell;

import com.baidu.input.noti.NotiManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;
import com.baidu.DownloadTask;

import java.io.UnsupportedEncodingException;

class CellResultTask implements Runnable {

   final LocalCellAdapter owner;
   final int type;
   final String[] params;
   CellResultTask(LocalCellAdapter adapter, final int type, final String[] params) {
      owner = adapter;
      this.type = type;
      this.params = params;
   }

   @Override
   public final void run() {

      // Every branch reads text from cellmanStrings, so with a null table the result is dropped.
      if (owner.getActivity().cellmanStrings == null) {
         return;
      }

      switch (type) {
      case 7:
         owner.getActivity().dismissProgress();

         // Fewer than two values means there is no usable reply.
         if (params == null || params.length < 2) {
            owner.getActivity().alertError(
                owner.getActivity().cellmanStrings[3],
                owner.getActivity().cellmanStrings[16]
             );
         } else if (params[0].equals("T")) {

            owner.getActivity().showProgress(owner.getActivity().cellmanStrings[10],
                    owner.getActivity().cellmanStrings[11]
                   + owner.getActivity().cellmanStrings[19]
                   + owner.currentCell.name
                 , owner);

            // The download target is a fixed data file, and the URL is uris[2] followed by the ver
            // and wid query values of currentCell.
            String filePath = AppState.dataPath +
                ResourceCache.dirs[20];
            StringBuilder url = new StringBuilder(ResourceCache.uris[2]);
            url.append("ver=").append(String.valueOf(owner.currentCell.inner_ver))
                .append('&').append("wid=")
                .append(String.valueOf(owner.currentCell.server_guid));
            // installedCell keeps the cell being downloaded, so the type 8 step can name and
            // refresh it even if currentCell changes meanwhile.
            owner.installedCell = owner.currentCell;
            owner.uploadTask = new DownloadTask(owner, (byte) 8, url.toString(), filePath, true, true);
            owner.uploadTask.connect();
         } else {
            owner.getActivity().alertError(
                owner.getActivity().cellmanStrings[3],
                params[1]
             );
         }
         break;
      case 8:
         owner.getActivity().dismissProgress();

         if ( params == null || params.length < 2) {
            owner.getActivity().alertError(
               owner.getActivity().cellmanStrings[3],
               owner.getActivity().cellmanStrings[14]
             );
         } else {
             String cellPath = params[1];
             // params[1] holds the path of the downloaded file.
             byte[] ba = AssetFiles.readFileBytes(cellPath, false);
             // At least five bytes are required before the four-byte header is read.
             if (ba == null || ba.length < 5) {
                 owner.getActivity().alertError(
                     owner.getActivity().cellmanStrings[3],
                     owner.getActivity().cellmanStrings[14]);
             } else {
                 // Builds a little-endian int from the first four bytes; for example, bytes 01 02
                 // 03 04 give 0x04030201.
                 int magic = (ba[0]&0xFF) | ((ba[1]&0xFF) << 8) |
                     ((ba[2]&0xFF) << 16) | ((ba[3]&0xFF) << 24);

                 // Only these two header values are treated as an installable cell file; any other
                 // content is read as an error reply.
                 if (magic == 1953524066 || magic == 2004051042) {
                     owner.getActivity().showProgress(owner.getActivity().cellmanStrings[4],
                             owner.getActivity().cellmanStrings[15] +
                             owner.getActivity().cellmanStrings[19] +
                             owner.installedCell.name, owner);
                     int id = CellManager.findCellId(cellPath);

                     if (id < 0) {
                         owner.getActivity().alertError(
                             owner.getActivity().cellmanStrings[4],
                             owner.getActivity().cellmanStrings[17]);
                     } else {
                         CellInfo info = CellManager.getCellInfo(id);
                         // The notification manager is created, and its records loaded, on first
                         // use.
                         if (AppState.notiManager == null) {
                             AppState.notiManager = new NotiManager(
                                 owner.getActivity().getApplicationContext());

                             AppState.notiManager.loadRecords();
                         }
                         // Drops stored notifications of kinds 9 and 17 that are keyed by the
                         // installed cell's server_guid.
                         AppState.notiManager.removeMatching(9, 0, String.valueOf(info.server_guid));
                         AppState.notiManager.removeMatching(17, 0, String.valueOf(info.server_guid));
                         // Reloads the downloaded cell's info from the engine before the progress
                         // dialog closes.
                         CellManager.refreshCellInfo(owner.installedCell);
                         owner.getActivity().dismissProgress();
                     }
                 } else {
                     // the server reply carries its error text after a '|'
                     String errTxt = owner.getActivity().cellmanStrings[14];
                     // Scans for the first '|' (0x7c) and decodes the text from two bytes past it
                     // to the end. A '|' in the last byte is not checked, and with no '|' the
                     // generic message stays.
                     int i = ba.length;
                     for (magic = 0; magic < i - 1; magic++) {
                         if (ba[magic] == 0x7c) {
                             try {
                                 errTxt = new String(ba, magic + 2,
                                     i - magic - 2, "UTF-8");
                             } catch (UnsupportedEncodingException e) {
                             }
                             break;
                         }
                     }
                     owner.getActivity().alertError(
                         owner.getActivity().cellmanStrings[3],
                         errTxt);
                 }
             }
         }
         break;
      default:
         break;
      }
   }
}
