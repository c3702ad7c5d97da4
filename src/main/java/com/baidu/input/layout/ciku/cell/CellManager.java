/*
 * Static wrappers around the input engine's cell calls: toggling, listing, refreshing,
 * uninstalling, installing by file path and looking a cell up by id. setCellEnabled, listCells and
 * uninstallCell hold the AppState.imeEngine lock for their engine calls. refreshCellInfo,
 * findCellId and getCellInfo call the engine without taking it.
 */
package com.baidu.input.layout.ciku.cell;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;

public class CellManager {

   public static void setCellEnabled(CellInfo info) {
      if (info != null) {
         synchronized (AppState.imeEngine) {
            // Passes the inverse of the current flag, then reloads the info from the engine, so
            // getEnabled reports the new state to the caller's checkbox.
            AppState.imeEngine.PlCellEnable(info.getID(),
                    !info.getEnabled());
            AppState.imeEngine.PlCellGetinfoById(info,
               info.getID());
         }
      }
   }

   static public CellInfo[] listCells() {

      // The array is sized from the engine's cell count and filled with empty CellInfo objects
      // before PlCellGetinfo receives it.
      CellInfo[] infoList = new CellInfo[AppState.imeEngine.PlCellCount()];

      for (int i = 0; i < infoList.length; i++) {
         infoList[i] = new CellInfo();
      }
      synchronized (AppState.imeEngine) {
         AppState.imeEngine.PlCellGetinfo(infoList);
      }
      return infoList;
   }

   public static void refreshCellInfo(CellInfo info) {
       if (info != null) {
          AppState.imeEngine.PlCellGetinfoById(info, info.getID());
       }
   }

   public static void uninstallCell(CellInfo info) {
     if (info != null) {
        synchronized (AppState.imeEngine) {
           AppState.imeEngine.PlCellUninstall(info.getID());
           AppState.updateCellState();
           // After the uninstall, the cell state is refreshed and a config push is issued, all
           // while the engine lock is still held.
           AppState.pushConfig(AppState.stateFlags[5], AppState.stateFlags[36]);
        }
     }
   }

   public static int findCellId(String cellPath) {
        // Hands the file path to the engine's installCell and returns its result. CellResultTask
        // treats a negative value as failure and otherwise uses it as the id for getCellInfo.
        return AppState.imeEngine.installCell(cellPath);
   }

   public static CellInfo getCellInfo(int id) {
        CellInfo info = new CellInfo();
        AppState.imeEngine.PlCellGetinfoById(info, id);
        return info;
   }

}
