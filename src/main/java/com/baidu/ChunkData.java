/*
 * Plain holder of a labelled byte buffer with offset, length, capacity and index.
 */
package com.baidu;

class ChunkData {
  String label;
  int offset;
  int len;
  byte[] buffer;
  int capacity;
  int idx;
}
