/*
 * Declares an empty package-private class, visible only inside this package.
 */
package com.baidu.location;

class LocationStub {
}
