/*
 * Callback that receives new content and visible sizes after a layout change.
 */
package com.nortalix.bsplayeran;

public interface BoundsListener {
    public void onSizeChanged(int contentWidth,int contentHeight, int visibleWidth,int visibleHeight);
}
