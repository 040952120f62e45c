// Stand-in for the SwipeMenuListView library, which no registry serves here.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
