/*
 * Receives the new scroll offsets x and y and the previous ones.
 */
package com.welnerix.Moudle;

/** Told of every scroll of a {@link ScrollViewExt}. */
public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
