/*
 * An empty package-private class that declares no fields or methods.
 */
package com.baidu.input.ime;

class EmptyMarker {
}
