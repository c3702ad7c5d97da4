/*
 * Mutable position and velocity tied to its owning TrailBrush, starting at (0,0).
 */
package com.baidu.input.ime;

class Candidate {
    final TrailBrush owner;
    float velocity;
    int x;
    int y;

    Candidate(TrailBrush owner) {
        this.owner = owner;
        this.x = 0;
        this.y = 0;
    }
}
