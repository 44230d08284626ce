/*
 * List fragment base that stores a page count and a column count; getPagesAt ignores its width
 * argument and returns the same stored value as getPages.
 */
package com.nortalix.bsplayeran;

import android.support.v4.app.ListFragment;

public class BaseListFragment extends ListFragment {
   protected int pages = 1;
   protected int columns = 1;

   public int getPages() {
      return pages;
   }
   public int getPagesAt(int forWidth) {
      return pages;
   }
   public void setPages(int pages){
      this.pages=pages;
   }

   public void onPathSelected(String path, boolean showFiles) {}
}
