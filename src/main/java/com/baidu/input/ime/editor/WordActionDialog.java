/*
 * A single shared context menu for a long-pressed candidate word offers to delete or restore the
 * word's frequency and, for words carrying flag 1, to insert contact details. setWord copies the
 * word and sorts its engine contacts into groups. showMenu then opens a one- or two-row list
 * dialog, and onClick dispatches on menuType to a confirm dialog, a group list or a checklist of
 * contacts. menuType and AppState.menuShowing record which dialog is up. The Yes, No and Cancel
 * paths end in resetAndRefresh, which re-runs candidate lookup when the menu may have changed the
 * dictionary.
 */
package com.baidu.input.ime.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ContactCache;
import com.baidu.input.pub.CoreString;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 *@title 长按后上下文相关菜单
 */
public final class WordActionDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Lazily created and shared; getInstance rebinds it to the latest service on every call.
     */
    private static WordActionDialog instance;

    /**
     * Kept so close can dismiss it and a group list can be dismissed before its contact checklist
     * opens.
     */
    private AlertDialog dialog;
    /**
     * Row texts of the contact checklist, parallel to checkedStates; the Yes button rebuilds
     * committed text from the checked entries.
     */
    private String[] itemLabels;
    /**
     * Group keys in map iteration order, indexed by the row position clicked in the group list.
     */
    private String[] groupNames;
    /**
     * Maps a contact type (the text after "``" in an engine value, or the word itself when there
     * is none) to an ArrayList of "name : value" strings.
     */
    private HashMap contactGroups;
    /**
     * One flag per checklist row: parseItems pre-checks codes 0 and 1, onItemClick toggles, and
     * the Yes button commits the set rows.
     */
    private boolean[] checkedStates;

    /**
     * A private copy of the long-pressed word; it is cleared when a dialog finishes or close runs.
     */
    private CoreString selectedWord;
    private ImeService ime;

    /**
     * Text of the first context row; when row 0 is clicked it is compared by equals against the
     * three labels below.
     */
    private String pendingLabel;
    private String resumeLabel;
    private String deleteLabel;
    private String contactLabel;
    /**
     * The word's text, used as the title of the contact dialogs and as the prefix of the committed
     * contact text.
     */
    private String currentGroup;

    /**
     * Set from engine query 21 on the word; true turns the first context row into restore instead
     * of delete.
     */
    private boolean resumeMode;
    /**
     * One of the MENU_ constants; onClick uses it to decide what its which argument means.
     */
    private byte menuType;


    private WordActionDialog(ImeService service) {
        ime = service;
        // Starting hidden also clears AppState.menuShowing.
        setMenuType(MENU_HIDDEN);
    }

    private final void setMenuType(byte type) {
        // Any type above MENU_HIDDEN counts as showing; for example MENU_CONFIRM (2) sets
        // menuShowing to true.
        AppState.menuShowing = type > MENU_HIDDEN;
        menuType = type;
    }

    private void showDialog(AlertDialog.Builder builder) {
        // The dialog is attached to the candidate view's window token with the attached-dialog
        // type so it can be shown from the input method service.
        dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = ime.candidateView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        dialog.show();
    }

    private void showList(ArrayList arr, byte type) {
        setMenuType(type);
        if (type == MENU_MULTI_CHOICE) {
            // parseItems rewrites arr in place, so the adapter below shows the prefixed labels; a
            // bad type code empties arr, and then no dialog is shown.
            parseItems(arr);
        }
        if ((arr != null) && (arr.size() > 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ime);
            ListView listView = new ListView(ime);
            // Group lists use plain rows, and contact lists use rows with check marks.
            int l = (type == MENU_GROUP_CHOICE)
                    ? android.R.layout.simple_list_item_1
                    : android.R.layout.simple_list_item_multiple_choice;
            ColorArrayAdapter adapter = new ColorArrayAdapter(ime, l, arr);
            listView.clearChoices();
            if (listView.getAdapter() == null)
                listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setItemsCanFocus(false); //item没有与用户交互的能力
            if (type == MENU_GROUP_CHOICE) {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                builder.setTitle(currentGroup);
                builder.setCancelable(true); //可以按系统返回键
                builder.setNegativeButton(R.string.bt_cancel, this); //设置“取消”按钮
            } else {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // checkedStates was sized by parseItems to arr, so each row gets its initial mark.
                int count = checkedStates.length;
                for (int i = 0; i < count; i++)
                    listView.setItemChecked(i, checkedStates[i]);
                builder.setTitle(currentGroup); //联系人名称
                builder.setPositiveButton(R.string.bt_yes, this);
                builder.setNegativeButton(R.string.bt_no, this);
                // With back disabled, only Yes or No closes the checklist, so onClick always
                // reaches its reset path.
                builder.setCancelable(false); //不能按系统返回键
            }
            //列表项间添加边界
            listView.setDivider(new ColorDrawable(0xFFCCCCCC));
            listView.setDividerHeight(1);
            builder.setView(listView); //包含ListView
            showDialog(builder);
            ((FrameLayout) listView.getParent()).setBackgroundColor(0xffffffff);
        }
    }

    private final void confirmDelete(boolean forget) {
        // Delete (forget true) and restore (false) differ only in their message; a Yes answer
        // sends engine command 4 for the word in either case.
        setMenuType(MENU_CONFIRM);
        AlertDialog.Builder builder = new AlertDialog.Builder(ime);
        if (forget)
            builder.setMessage(R.string.delDialog1);
        else
            builder.setMessage(R.string.delDialog2);
        builder.setTitle(selectedWord.value);
        builder.setPositiveButton(R.string.bt_yes, this);
        builder.setNegativeButton(R.string.bt_no, this);
        builder.setCancelable(false);
        showDialog(builder);
    }


    /*
     *@param listPrompt 格式形如{"0张三", "1李四"...}
     */
    private final void parseItems(ArrayList listPrompt){
        /* 解析勾选项 */
        checkedStates = new boolean[listPrompt.size()];
        itemLabels = new String[listPrompt.size()];
        // Each entry's first character is read as a decimal type code and the rest as text. For
        // example, "1Li" gives code 1, is pre-checked, and becomes contactInfos[1] + "Li". A first
        // character that is not a digit clears the whole list and returns.
        for (int i = 0; i < checkedStates.length; i++) {
            String item = (String) listPrompt.get(i);
            String head = item.substring(0, 1);
            String label = item.substring(1);
            int code = 0;
            try {
                code = Integer.parseInt(head);
            } catch (Exception e) {
                listPrompt.clear();
                return;
            }
            if ((code == 0) || (code == 1))
                checkedStates[i] = true;
            // The code indexes ContactCache.contactInfos; the prefixed label goes both to
            // itemLabels and back into the list shown by the adapter.
            label = ContactCache.contactInfos[code] + label;
            itemLabels[i] = label;
            listPrompt.set(i, label);
        }
    }


    public static WordActionDialog getInstance(ImeService service) {
        // The first call creates the menu; later calls swap in the given service, and label
        // strings and contact info are reloaded every time.
        if (instance == null)
            instance = new WordActionDialog(service);
        else
            instance.ime = service;
        instance.loadLabels(service);
        return instance;
    }

    private final void loadLabels(ImeService service) {
        Resources res = ime.getResources();
        resumeLabel = res.getString(R.string.resumeFrequence);
        deleteLabel = res.getString(R.string.deleteWord);
        contactLabel = res.getString(R.string.contact);
        ContactCache.loadContactInfo(service);
    }


    private final void buildContactGroups() {
        // Only words with flag 1 get contact groups. The engine lock keeps the count query and the
        // fetch together. The returned array holds names in its first half and values in its
        // second: with 4 entries, names [0] and [1] pair with values [2] and [3].
        if (selectedWord.hasFlag((short) 1)) {
            currentGroup = selectedWord.value;
            String[] contacts=null;
            synchronized (AppState.imeEngine) {
                int cnt = AppState.imeEngine.PlCtGetCount(selectedWord.value);
                contacts = AppState.imeEngine.PlCtGetContact(cnt);
            }
            if (contacts != null) {
                int continfocnt = contacts.length >> 1;
                itemLabels = new String[continfocnt];
                checkedStates = new boolean[continfocnt];
                //先将contacctinfo保存好
                contactGroups = new HashMap();
                for (int i = 0; i < continfocnt; i++) {
                    // "``" starts the type suffix; idx + 2 skips both characters, so the value
                    // "555``T" files "name : 555" under group T.
                    int idx = contacts[i + continfocnt].indexOf("``");
                    /* 兼容不带类型联系人的显示格式 */
                    if (-1 == idx) {
                        String contact = contacts[i] + " : " + contacts[i + continfocnt];
                        if (contactGroups.containsKey(currentGroup))
                            ((ArrayList) contactGroups.get(currentGroup)).add(contact);
                        else {
                            ArrayList list = new ArrayList();
                            list.add(contact);
                            contactGroups.put(currentGroup, list);
                        }
                    } else {
                        String group = contacts[i + continfocnt].substring(idx + 2);
                        String contact = contacts[i] + " : " + contacts[i + continfocnt].subSequence(0, idx);
                        if (contactGroups.containsKey(group))
                            ((ArrayList) contactGroups.get(group)).add(contact);
                        else {
                            ArrayList list = new ArrayList();
                            list.add(contact);
                            contactGroups.put(group, list);
                        }
                    }
                }
            }
        }
    }


    private final void resetAndRefresh() {
        // Hides the menu state first. If refreshCandidates marked candidates dirty and keys are
        // still pending, it looks the candidates up again, and the flag is cleared afterwards so
        // the next close does not repeat the lookup.
        setMenuType(MENU_HIDDEN);
        if (AppState.panelMode == 1)
            ime.inputState.needsRefresh = true;
        if (AppState.candidatesDirty && ImeService.keyState.codeLength > 0) {
            if (ime.editorState.inputType == 16)
                ime.imeController.processKey(null, (byte) 2); // English finds its letters as its delete key does
            else
                ime.imeController.inputKey(null); // the word menu changed the dictionary: candidates found again
        }
        AppState.candidatesDirty = false;
        ime.imeController.update(); /* 更新候选信息 */
    }

    private String[] buildOptions(String a, String b) {
        String[] options;
        // This is a reference comparison; two null labels give null, and then showMenu opens
        // nothing. One null gives a single row holding the other, such as (null, contact) ->
        // {contact}; otherwise delete or restore comes first and contacts second.
        if (a == b) {
            options = null;
        } else if ((a == null) || (b == null)) {
            options = new String[1];
            if (a != null) {
                options[0] = a;
            } else {
                options[0] = b;
            }
        } else {
            options = new String[] {a,
                    b};
        }
        return options;
    }


    //////////////////////
    //  公有方法
    //////////////////////

    public final void setWord(CoreString string) {
        // A null word just clears the selection; otherwise the word is copied and its contact
        // groups are rebuilt.
        if (string == null)
            selectedWord = null;
        else {
            selectedWord = new CoreString();
            selectedWord.copy(string);
            buildContactGroups();
        }
    }

    public final void close() {
        // This closes without resetAndRefresh, so menuType and candidatesDirty are left as they
        // are; only menuShowing is cleared.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        selectedWord = null;
        AppState.menuShowing = false;
    }

    public final void showMenu() {
        int s = 0;
        String str1 = null;
        String str2 = null;
        if (selectedWord != null) {
            // The delete or restore row needs state flag 4 and a deletable word; a positive result
            // from engine query 21 picks restore.
            if (AppState.stateFlags[4] && selectedWord.canDel()) {
                synchronized (AppState.imeEngine) {
                    s = AppState.imeEngine.PlQueryCmd(selectedWord.index, 21);
                    resumeMode = (s > 0);
                }
                str1 = (resumeMode) ? resumeLabel : deleteLabel;
            }
            if (selectedWord.hasFlag((short) 1)) {
                str2 = contactLabel;
            }
            String options[] = buildOptions(str1, str2);
            if (options != null) {
                setMenuType(MENU_CONTEXT);
                // Panels and hints are hidden, and candidates are reset and marked dirty before
                // the dialog opens, so closing it re-runs the lookup.
                if (ImeService.keyState != null) {
                    ime.imeController.hidePanels();
                    ime.imeController.hideHint();
                }
                refreshCandidates();
                //创建
                AlertDialog.Builder builder = new AlertDialog.Builder(ime);
                builder.setTitle(selectedWord.value);
                builder.setCancelable(false); //不能按系统返回键
                builder.setNegativeButton(R.string.bt_cancel, this);
                builder.setItems(options, this);
                // Only row 0's label is kept; a row 1 exists only when both rows are present, and
                // then it is always contacts.
                pendingLabel = options[0];
                showDialog(builder);
            }
        }
    }

    public final void refreshCandidates() {
        AppState.candidatesDirty = true;
        // Read before resetKeys runs; the candidate view is redrawn only if a snapshot existed.
        boolean snapshoted = ime.editorState.hasSnapshot;
        ime.imeController.resetKeys();
        if (snapshoted)
            ime.imeController.update();
    }

    public final void showContacts() {
        int size = 0;
        if (contactGroups != null) {
            // One group opens its checklist directly; several open a group list whose rows line up
            // with groupNames; an empty or null map opens nothing.
            size = contactGroups.size();
            groupNames = new String[size];
            Iterator itr = contactGroups.keySet().iterator();
            if (size == 1) {
                String group = (String) itr.next();
                groupNames[0] = group;
                showList((ArrayList) contactGroups.get(group), MENU_MULTI_CHOICE);
            } else if (size > 1) {
                int i = 0;
                ArrayList groups = new ArrayList();
                while (itr.hasNext()) {
                    String s = (String) itr.next();
                    groupNames[i] = s;
                    groups.add(s);
                    i++;
                }
                showList(groups, MENU_GROUP_CHOICE);
            }
        }
    }


    //////////////////////////////
    // interface callbacks
    //////////////////////////////

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the row index for list items, or a negative DialogInterface button constant.
        switch (menuType) {
            // List rows arrive as 0 or 1; the Cancel button arrives as a negative constant and
            // falls to default.
            case MENU_CONTEXT:
                switch (which) {
                    case 0: //list items content
                        if (pendingLabel.equals(deleteLabel))
                            confirmDelete(true);
                        else if (pendingLabel.equals(resumeLabel))
                            confirmDelete(false);
                        else if (pendingLabel.equals(contactLabel))
                            showContacts();
                        // Row 0 is matched by label because it can be delete, restore or contacts.
                        pendingLabel = null;
                        break;
                    case 1:
                        /*联系人*/
                        showContacts();
                        break;
                    default:
                        /*取消*/
                        resetAndRefresh();
                        // this. is needed because the parameter shadows the field.
                        this.dialog = null;
                        selectedWord = null;
                        break;
                }
                break;
            case MENU_CONFIRM:
                // Only Yes runs engine command 4; No resets the same way without it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    synchronized (AppState.imeEngine) {
                        AppState.imeEngine.PlQueryCmd(selectedWord.index, 4);
                    }
                }
                resetAndRefresh();
                this.dialog = null;
                selectedWord = null;
                break;
            // The group list has only Cancel here; its row clicks go to onItemClick.
            case MENU_GROUP_CHOICE:
                resetAndRefresh();
                this.dialog = null;
                selectedWord = null;
                break;
            case MENU_MULTI_CHOICE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    InputConnection ic = ime.getCurrentInputConnection();
                    CharSequence preText = null;
                    boolean modified = false;

                    if (ic != null) {
                        // As many characters as the group name are read before the cursor; if they
                        // equal the name, it is already typed and only ":" is prefixed.
                        preText = ic.getTextBeforeCursor(currentGroup.length(), 0);
                    }

                    StringBuilder sb = null;

                    if ((preText != null) && currentGroup.equals(preText)) {
                        sb = new StringBuilder(":");
                    } else {
                        String currentGroups = currentGroup + ":";
                        sb = new StringBuilder(currentGroups);
                    }
                    // Each checked label has its first ':' removed. For example, with prefix
                    // "Ann:" and the checked label "P : 555", contact is "P " and " P  555" is
                    // appended, giving "Ann: P  555".
                    for (int i = 0; i < checkedStates.length; i++) {
                        if (checkedStates[i]) {
                            String item = itemLabels[i];
                            int pos = item.indexOf(":");
                            if (pos != -1) {
                                String contact = item.substring(0, pos);
                                sb.append(" " + contact + item.substring(pos + 1));
                                modified = true;
                            }
                        }
                    }
                    // Nothing is committed when no checked label contains ':'.
                    if (modified) {
                        ime.imeController.commitText(sb.toString()); //删除候选条，并上屏
                        ime.imeController.resetInput();
                    }
                }
                resetAndRefresh();
                this.dialog = null;
                selectedWord = null;
                break;
        }
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Check rows toggle their own flag; the cast guard matches the multiple-choice row layout.
        if (menuType == MENU_MULTI_CHOICE) {
            if (view instanceof CheckedTextView) {
                checkedStates[position] = !checkedStates[position];
                ((CheckedTextView) view).setChecked(checkedStates[position]);
            }
        } else if (menuType == MENU_GROUP_CHOICE) {
            // Picking a group closes the group list and opens that group's checklist; the row
            // position indexes groupNames.
            if ((groupNames != null) && (groupNames.length > 1)) {
                ArrayList contacts = (ArrayList) contactGroups.get(groupNames[position]);
                dialog.dismiss();
                showList(contacts, MENU_MULTI_CHOICE);
            }
        }
    }


    /**
     * Any value above MENU_HIDDEN makes setMenuType report a showing menu.
     */
    private static final byte MENU_HIDDEN = 0;
    private static final byte MENU_CONTEXT = 1; //长按菜单
    private static final byte MENU_CONFIRM = 2; /*单词删除或重置确认*/
    private static final byte MENU_MULTI_CHOICE = 3; /*联系人选择确认*/
    private static final byte MENU_GROUP_CHOICE = 4; /*所属联系人分组选择*/

}
