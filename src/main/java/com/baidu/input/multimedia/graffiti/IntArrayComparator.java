/*
 * Orders int arrays by their first element, returning 1 when the first array's element is greater
 * or equal and -1 otherwise.
 */
package com.baidu.input.multimedia.graffiti;

import java.util.Comparator;

class IntArrayComparator
        implements Comparator {
    final EmoticonTable owner;

    IntArrayComparator(EmoticonTable emoticontable) {
        owner = emoticontable;
    }

    public int compareFirst(int aint[], int aint1[]) {
        return aint[0] >= aint1[0] ? 1 : -1;
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return compareFirst((int[]) obj, (int[]) obj1);
    }
}
