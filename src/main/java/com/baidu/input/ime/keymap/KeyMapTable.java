/*
 * Keeps one reused table that packs encoded steps into nodes, where each node's data holds unit
 * counts checked against keyCount. obtain clears the shared instance and sets the degree, unit
 * size and packing mode. Each encode call turns a step into units and appends it to the last node
 * or to a new one, and getNode and copyCodes read nodes back by index. currentNode is scratch
 * state shared by encode and addNode: it holds the steps of the node being filled, and its flags
 * make the next call open a new node. A KeyState's mode field counts its used data entries.
 */
package com.baidu.input.ime.keymap;

import java.util.Arrays;

public class KeyMapTable {
    private KeyState currentNode;   // 当前处理的节点
    /**
     * nodeCount is the number of nodes in use; position grows on each pass of the encode loop and
     * becomes the value of a new node.
     */
    private int nodeCount, position;
    private int keyCount;           // the degree of the state keymap
    private int unitSize;
    private byte mode;              // 编码模式
    /**
     * 32 blocks of 128 nodes, so at most 4096 nodes; addNode creates each block on first use.
     */
    private KeyStateTable[] nodeBlocks;
    KeyMapTable() {
        currentNode = new KeyState(this);
        currentNode.reset();
        nodeBlocks = new KeyStateTable[32];
    }

    /**
     * Returns null for a degree outside 2..8, otherwise the cleared shared instance. Even degrees
     * get mode 0 when mode 2 is asked and mode 1 otherwise; odd degrees get mode 2 only when mode
     * 1 is asked, else 0. Setting flags to 1 makes the first encode open a node.
     */
    public static KeyMapTable obtain(byte degree, int unitSize, byte mode) {
        if (degree < 2 || degree > 8) {
            return null;
        }
        if (instance == null) {
            instance = new KeyMapTable();
        } else {
            instance.reset();
        }
        if (instance != null) {
            instance.keyCount = degree;
            instance.unitSize = unitSize;
            instance.mode = 0;
            instance.currentNode.flags = 1;
            if ((degree & 1) == 0) {
                if (mode == 2) {
                    instance.mode = 0;
                } else {
                    instance.mode = 1;
                }
            } else {
                if (mode == 1) {
                    instance.mode = 2;
                }
            }
        }
        return instance;
    }

    /**
     * destArray needs at least 8 bytes, which are zeroed first; returns the node's entry count, or
     * 0 when index is past nodeCount.
     */
    public int copyCodes(int index, byte[] destArray) {
        int len = 0;
        Arrays.fill(destArray, 0, 8, (byte) 0);
        KeyState s = getNode(index);
        if (s != null) {
            len = s.mode;
            for (int i = 0; i < len && i <= 8; i++) {
                destArray[i] = s.data[i];
            }
        }
        return len;
    }

    public KeyState getNode(int index) {
        KeyState ret = null;
        if (index < nodeCount) {
            // Index 300 reads block 2, slot 44.
            int slot = index & 0x7F;
            KeyStateTable p = nodeBlocks[index >> 7];
            if (p != null) {
                ret = p.states[slot];
            }
        }
        return ret;
    }

    KeyState addNode(int value) {
        int offset = nodeCount >> 7;
        if (nodeBlocks[offset] == null) {
            nodeBlocks[offset] = new KeyStateTable(this);
        }
        // Counted first so that getNode accepts the new index; currentNode is cleared for the new
        // node's steps.
        nodeCount++;
        currentNode.reset();
        KeyState r = getNode(nodeCount - 1);
        r.value = value;
        currentNode.value = 1;
        return r;
    }

    public void encode(int step) {
        int decodingValue, stepCount;
        boolean keepOn;
        KeyState nextNode = null;
        int t, i, j, k;
        // Rounds up to whole units: unitSize 10 and step 25 give 3.
        j = (unitSize + step - 1) / unitSize;
        keepOn = true;
        while (keepOn == true) {
            if (currentNode.flags > 0) {
                nextNode = addNode(position);
            } else {
                nextNode = getNode(nodeCount - 1);
            }
            position++;
            if (j > keyCount) {
                j = keyCount;
            }
            if (mode == 0) {
                k = sumOf(nextNode);
                i = keyCount - k;
                // If the free units i cover j, the units and the step are appended as a pair, and
                // the node closes once it is exactly full; otherwise the loop repeats on a new
                // node.
                if (i >= j) {
                    nextNode.data[nextNode.mode] = (byte) j;
                    nextNode.mode++;
                    currentNode.data[currentNode.mode] = (byte) step;
                    currentNode.mode++;
                    if (i == j) {
                        currentNode.flags = 1;
                    }
                    keepOn = false;
                } else {
                    // 剩余单元分给比值最大的按键，再换新节点继续
                    for (t = 0; t < i; t++) {
                        k = 0;
                        stepCount = 0;
                        for (int n = 0; n < nextNode.mode; n++) {
                            // Steps 25 and 9 over units 2 and 1 give ratios 12 and 9, so entry 0
                            // gets the unit; the first index wins ties.
                            int diff = currentNode.data[n] / nextNode.data[n];
                            if (diff > k) {
                                k = diff;
                                stepCount = n;
                            }
                        }
                        nextNode.data[stepCount]++;
                    }
                    currentNode.flags = 1;
                    keepOn = true;
                }
            } else {
                keepOn = false;
            }
        }
        if (mode == 2 || mode == 1) {
            if (j > currentNode.value) {
                // Raises j to the next divisor of keyCount: keyCount 8 and j 3 become 4.
                while (keyCount % j != 0) {
                    j++;
                }
                boolean dawning = true;
                while (dawning == true) {
                    if ((keyCount / j) > nextNode.mode) {
                        for (i = 0; i < nextNode.mode; i++) {
                            nextNode.data[i] = (byte) j;
                        }
                        currentNode.value = j;
                        dawning = false;
                    } else {
                        // With no room left, this node keeps keyCount/unit entries of the smallest
                        // fitting divisor, and the rest move with their steps into a new node. The
                        // copies are needed because addNode clears currentNode and nextNode is
                        // rewritten.
                        int unit = currentNode.value;
                        while (((keyCount % unit) != 0)
                                || (keyCount / unit) > nextNode.mode) {
                            unit++;
                        }
                        stepCount = keyCount / unit;
                        KeyState tmpNode = new KeyState(this);
                        tmpNode.copyFrom(nextNode);
                        KeyState backNode = new KeyState(this);
                        backNode.copyFrom(currentNode);
                        KeyState splitNode = addNode(tmpNode.value + stepCount);
                        nextNode.mode = (byte) stepCount;
                        nextNode.flags = 1;
                        for (i = 0; i < nextNode.mode; i++) {
                            nextNode.data[i] = (byte) unit;
                        }
                        int rest = tmpNode.mode - nextNode.mode;
                        splitNode.mode = (byte) rest;
                        currentNode.mode = (byte) rest;
                        int targetPos = backNode.value;
                        currentNode.value = targetPos;
                        for (i = 0; i < rest; i++) {
                            splitNode.data[i] = tmpNode.data[i + stepCount];
                            currentNode.data[i] = backNode.data[i + stepCount];
                        }
                        dawning = true;
                        nextNode = splitNode;
                    }
                }
            }
            decodingValue = sumOf(nextNode);
            stepCount = keyCount - decodingValue;
            if (j < currentNode.value) {
                j = currentNode.value;
            }
            nextNode.data[nextNode.mode] = (byte) j;
            nextNode.mode++;
            currentNode.data[currentNode.mode] = (byte) step;
            currentNode.mode++;
            // stepCount holds the free units before this append, so a node that j fills exactly is
            // closed.
            if (stepCount == j) {
                currentNode.flags = 1;
            }
        }
    }

    int sumOf(KeyState parmState) {
        int sum = 0;
        for (int i = 0; i < parmState.mode; i++) {
            sum += parmState.data[i];
        }
        return sum;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    /**
     * Existing blocks are cleared in place and kept for reuse.
     */
    void reset() {
        keyCount = 0;
        unitSize = 0;
        mode = 0;
        nodeCount = 0;
        position = 0;
        currentNode.reset();
        if (nodeBlocks != null) {
            for (int i = 0; i < nodeBlocks.length; i++) {
                if (nodeBlocks[i] != null) {
                    nodeBlocks[i].reset();
                }
            }
        }
    }

    private static KeyMapTable instance = null;
}
