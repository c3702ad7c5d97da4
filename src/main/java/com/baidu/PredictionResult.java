/*
 * Holds one recognition result segment: its position, key, input, error code, text, alternative
 * word lists and serial. toString renders them as idx:N_input_errorCode:E_key_sn:S: followed by
 * the text.
 */
package com.baidu;

import java.util.List;

class PredictionResult {
    int index;
    String key;

    String input;

    int errorCode;

    String text;
    List wordLists;
    String sn;

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("idx:");
        stringBuilder.append(index);
        stringBuilder.append('_');
        stringBuilder.append(input);
        stringBuilder.append('_');
        stringBuilder.append("errorCode:");
        stringBuilder.append(errorCode);
        stringBuilder.append('_');
        stringBuilder.append(key);
        stringBuilder.append('_');
        stringBuilder.append("sn:");
        stringBuilder.append(sn);
        stringBuilder.append(':');
        // If text is null, the string ends with the colon after sn.
        if (text != null) {
            stringBuilder.append(text);
        }
        return stringBuilder.toString();
    }
}
