/*
 * Receives each scroll change that ScrollViewExtended reports, with new and old offsets.
 */
package ru.rallevel.tiptop.views;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExtended scrollView, int x, int y, int oldx, int oldy);
}
