/*
 * Shows an option menu as a list dialog attached to the input method's window, then carries out
 * the chosen option. showMenu picks, per category, which entries of the IMEOPT string array to
 * show and keeps their indexes in itemCodes, so onClick can map a clicked row back to an option
 * code; showMenu must run before any click. close dismisses the dialog and drops every reference,
 * after which the object cannot show a menu again.
 */
package com.baidu.input.ime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

public final class ImeOptionMenu implements DialogInterface.OnClickListener {

    private AlertDialog dialog;

    private String[] optionLabels;
    private byte[] itemCodes;
    private ImeService imeService;

    public ImeOptionMenu(ImeService ime) {
        imeService = ime;
        optionLabels = imeService.getResources().getStringArray(R.array.IMEOPT);
    }
    
    public final void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        imeService = null;
        optionLabels = null;
        itemCodes = null;
    }

    public final void showMenu(byte category, boolean flag) {
        byte count;

        if (itemCodes == null) {
            // Allocated once and reused; the largest menu needs 7 slots, and entries past count
            // are left stale and ignored.
            itemCodes = new byte[10];
        }
        // 选项编号即 IMEOPT 字符串数组的下标
        switch (category) {
        case 1:
            itemCodes[0] = 0;
            itemCodes[1] = 3;
            itemCodes[2] = 4;
            count = 3;
            break;
        case 4:
            itemCodes[0] = 5;
            itemCodes[1] = 6;
            if (ImeSettings.wbpy)
                itemCodes[2] = 10;
            else
                itemCodes[2] = 7;

            itemCodes[3] = 4;
            count = 4;
            break;
        case 5:
            if (flag)
                itemCodes[0] = 12;
            else
                itemCodes[0] = 11;

            itemCodes[1] = 4;
            count = 2;
            break;
        default:
            itemCodes[0] = 5;
            itemCodes[1] = 6;
            if (ImeSettings.wbpy)
                itemCodes[2] = 10;
            else
                itemCodes[2] = 7;

            itemCodes[3] = 8;
            itemCodes[4] = 9;
            count = 5;

            if (category == 2) {
                itemCodes[5] = 11;
                itemCodes[6] = 12;
                count = 7;
            }
            break;
        }

        // Example: category 4 with wbpy set gives codes 5, 6, 10, 4 and the four matching labels.
        CharSequence[] items = new CharSequence[count];
        for (byte i = 0; i < count; ++i) {
            items[i] = optionLabels[itemCodes[i]];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(imeService);
        builder.setItems(items, this);
        builder.setTitle(R.string.menu_title);

        dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Keyboard mode 2 takes the candidate view's window token, other modes the soft
        // keyboard's; the dialog is typed as attached to that window.
        if (AppState.keyboardMode == 2)
            lp.token = imeService.candidateView.getWindowToken();
        else
            lp.token = imeService.softKeyboard.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);

        dialog.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // which is the clicked row, so itemCodes must still hold the codes of the menu on screen.
        // The dialog parameter hides the field of the same name.
        int cmd = itemCodes[which];
        int refresh = 0;
        switch (cmd) {
        case 11:
            imeService.editorState.enLayout = 0;
            AppState.stateFlags[3] = false;
            refresh |= 25;
            break;

        case 12:
            imeService.editorState.enLayout = 1;
            AppState.stateFlags[3] = true;
            refresh |= 25;
            break;

        // Code 10 falls through into default as code 7, so both select the same input mode.
        case 10: {
            cmd = 7;
        }

        default: {
            // Maps codes 5 to 9 onto modes 33 to 37; for example code 7 gives 7 - 5 = 2 and mode
            // 35, which is both set and saved.
            cmd -= 5;
            byte inputMode = (byte)(33 + cmd);
            imeService.editorState.setMode(inputMode);
            imeService.editorState.saveMode(inputMode);
            refresh |= 118;
            break;
        }

        case 4:
            ImeLauncher.launchActivity(imeService, (byte)2, null);
            break;

        case 3:
            ImeLauncher.launchActivity(imeService, (byte)1, null);
            break;

        case 0:
            showMenu((byte) 2, false);
            break;

        }
        // The refresh bits gathered above (25 for layout changes, 118 for mode changes) are
        // handled only if a case set them; launching an activity or reopening the menu skips this.
        if (refresh != 0) {
            imeService.imeController.handleAction(refresh);
            imeService.imeController.update();
        }
    }
}
