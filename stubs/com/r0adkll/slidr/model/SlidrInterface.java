// Stand-in for the Slidr library, which no registry serves here.
package com.r0adkll.slidr.model;

public interface SlidrInterface {
    void lock();

    void unlock();
}
