/*
 * Stand-in for SwipeListView's BaseSwipeListViewListener (com.fortysevendeg.swipelistview): a
 * SwipeListViewListener that ignores every callback, for subclasses to override.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onLastListItem() {
    }
}
