// Stand-in for the SwipeMenuListView library, which no registry serves here: the items of one
// row's menu, as a SwipeMenuCreator adds them.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
