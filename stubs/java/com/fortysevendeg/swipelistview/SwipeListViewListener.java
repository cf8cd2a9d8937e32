/*
 * Stand-in for SwipeListView's SwipeListViewListener (com.fortysevendeg.swipelistview): the
 * callbacks the app's EndlessListView handles. Positions are ListView positions (headers counted).
 */
package com.fortysevendeg.swipelistview;

/**
 * The real listener also declares onStartOpen, onMove, onDismiss and more callbacks.
 */
public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onClickBackView(int position);

    void onLastListItem();
}
