package com.baidu.input.ime;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ResourceCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class WordHistory {
    private ArrayList wordList = new ArrayList();
    private int updateCount;
    private int insertPosition;
    private static final int MAX_HISTORY = 32;

    private IndexedEntry findRecord(String word) {
        int ind = 0;
        Iterator it = wordList.iterator();
        while (it.hasNext()) {
            WordEntry record = (WordEntry) it.next();
            if (record.word.equals(word)) {
                IndexedEntry result = new IndexedEntry();
                result.candidate = record;
                result.index = ind;
                return result;
            }
            ind += 1;
        }
        return null;
    }

    public void recordWord(String word) {
        WordEntry newRecord;
        updateCount += 1;
        IndexedEntry existing = findRecord(word);
        int size = wordList.size();
        if (insertPosition >= MAX_HISTORY || insertPosition >= size) {
            insertPosition = -1;
        }
        if (existing == null) {
            newRecord = new WordEntry();
            newRecord.word = word;
            newRecord.hits = 1;
            newRecord.rank = 1;
            if (size >= MAX_HISTORY) {
                wordList.remove(MAX_HISTORY - 1);
            }
            if (insertPosition < 0) {
                wordList.add(newRecord);
            } else {
                wordList.add(insertPosition, newRecord);
                insertPosition++;
            }
        } else {
            WordEntry entry = existing.candidate;
            entry.hits++;
            if (existing.index == 0) {
                return;
            }
            if (entry.hits <= 1 && insertPosition >= 0) {
                wordList.remove(entry);
                wordList.add(insertPosition, entry);
                insertPosition++;
            } else {
                WordEntry prev = (WordEntry) wordList.get(existing.index - 1);
                if (entry.hits - prev.hits >= 2) {
                    entry.rank = (short)(prev.rank + 1);
                    wordList.remove(entry);
                    wordList.add(existing.index - 1, entry);
                }
            }
        }
        size = wordList.size();
        while (size > MAX_HISTORY) {
            wordList.remove(size - 1);
            size = wordList.size();
        }
    }

    public final void fillCandidates(CoreString[] candidates, int startIdx) {
        if (startIdx < wordList.size()) {
            int count = candidates.length;
            int available = wordList.size() - startIdx;
            for (int i = 0; i < count; i++) {
                if (i < available) {
                    candidates[i] = new CoreString();
                    WordEntry entry = (WordEntry) wordList.get(startIdx + i);
                    String word = entry.word;
                    byte emojiIdx;
                    if (AppState.emojiTable != null) {
                        emojiIdx = AppState.emojiTable.indexOf(word);
                    } else {
                        emojiIdx = -1;
                    }
                    if (emojiIdx > -1) {
                        candidates[i].emojiIndex = emojiIdx;
                    } else {
                        int cc;
                        int wordLen = word.length();
                        for (cc = 0; cc < wordLen; cc++) {
                            char ch = word.charAt(cc);
                            if (ch > '\u007f' || ch < '\u0000') break;
                        }
                        if (cc == wordLen && wordLen > 0) {
                            candidates[i].index = -16;
                        }
                    }
                    candidates[i].value = word;
                } else {
                    candidates[i] = null;
                }
            }
        }
    }

    public final void init(Context ctx) {
        File historyFile = new File(AppState.dataPath, ResourceCache.sysFiles[4]);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(historyFile);
        } catch (Exception e) {
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(fis));
        try {
            wordList.clear();
            insertPosition = -1;
            int count = in.readInt();
            if (count > MAX_HISTORY) {
                count = MAX_HISTORY;
            }
            for (int i = 0; i < count; i++) {
                WordEntry entry = new WordEntry();
                entry.word = in.readUTF();
                entry.hits = in.readShort();
                entry.rank = in.readShort();
                wordList.add(entry);
                if (insertPosition < 0 && entry.hits == 0) {
                    insertPosition = i;
                }
            }
        } catch (Exception e2) {
        }
    }

    public final void save(boolean forceWrite) {
        if (forceWrite || updateCount >= MAX_HISTORY) {
            if (updateCount == 0) return;
            updateCount = 0;
            File historyFile = new File(AppState.dataPath, ResourceCache.sysFiles[4]);
            try {
                historyFile.createNewFile();
            } catch (Exception e) {
            }
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(historyFile), 4096));
                out.writeInt(wordList.size());
                Iterator it = wordList.iterator();
                while (it.hasNext()) {
                    WordEntry entry = (WordEntry) it.next();
                    out.writeUTF(entry.word);
                    out.writeShort(entry.hits);
                    out.writeShort(entry.rank);
                }
            } catch (Exception e2) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e3) {
                    }
                }
                return;
            } catch (Throwable th) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e4) {
                    }
                }
                throw th;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e5) {
                }
            }
        }
    }

    public final int getCount() {
        int count = wordList.size();
        if (count > MAX_HISTORY) {
            count = MAX_HISTORY;
        }
        return count;
    }
}
