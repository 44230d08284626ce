/*
 * Hosts a folder-picking screen that shows either a saved-folder list or a file browser in the
 * same container, configured by the launching intent's extras. In mode 1 the list fragment comes
 * first and showBrowserFragment() pushes the browser over it on the back stack. Other modes open
 * the browser directly with a start folder or a filter. The add, remove and confirm buttons are
 * switched to match whichever fragment is on top, and back presses report result code 777.
 */
package com.nortalix.bsplayeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.nortalix.bspandroidl.free.R;

public class BSPMediaFolders
  extends AppCompatActivity
{
  /**
   * Mode 1 (folder list) is kept when the activity is started without extras.
   */
  private int browseMode = 1;
  /**
   * Read only by mode 5, which passes it to the browser as its filter.
   */
  private String browseFilter = null;
  
  /**
   * The tag lookup also finds a fragment the manager restored after recreation, so it reflects the
   * real screen state.
   */
  private boolean isBrowserShown()
  {
    return getSupportFragmentManager().findFragmentByTag("mf_brwsf") != null;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme must be set before super.onCreate and setContentView so the inflated views use it.
    setTheme(AppSettings.themeId);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bspmedia_folders);
    Intent localIntent = getIntent();
    Bundle localExtras;
    String title;
    int resultExtra;
    if ((localIntent != null) && ((localExtras = localIntent.getExtras()) != null))
    {
      this.browseMode = localExtras.getInt("fbrowseR_mode", 1);
      this.browseFilter = localExtras.getString("fbrowseR_filter");
      title = localExtras.getString("fbrowseR_title");
      // The default is 1 when extras exist but lack this key, and 0 when there are no extras at
      // all.
      resultExtra = localExtras.getInt("fbrowseR_pr1", 1);
    }
    else
    {
      title = null;
      resultExtra = 0;
    }
    // An explicit title wins; otherwise modes 2 and 3 get the folder title, mode 4 the codec
    // title, and modes 1 and 5 keep the default.
    if (title != null) {
      setTitle(title);
    } else if ((this.browseMode != 2) && (this.browseMode != 3))
    {
      if (this.browseMode == 4) {
        setTitle(R.string.s_select_codec);
      }
    }
    else
    {
      setTitle(R.string.s_choose_folder);
    }
    FragmentManager localFragmentManager = getSupportFragmentManager();
    if (this.browseMode == 1)
    {
      // On first creation the list is added with the intent's extras. After recreation it already
      // exists, and the buttons follow whether the browser is on top of it.
      if (localFragmentManager.findFragmentByTag("mf_fldl") == null)
      {
        MediaFolderListFragment localMediaFolderListFragment = new MediaFolderListFragment();
        localMediaFolderListFragment.setRetainInstance(true);
        localMediaFolderListFragment.setArguments(getIntent().getExtras());
        localFragmentManager.beginTransaction().add(R.id.fsbcontent, localMediaFolderListFragment, "mf_fldl").commit();
        setActionButtons(false);
      }
      else if (localFragmentManager.findFragmentByTag("mf_brwsf") == null)
      {
        setActionButtons(false);
      }
      else
      {
        setActionButtons(true);
      }
    }
    else
    {
      FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();
      FileBrowserFragment localFileBrowserFragment = new FileBrowserFragment();
      Bundle localBundle = new Bundle();
      localBundle.putInt("fbrowseR_mode", this.browseMode);
      if (this.browseMode == 2) {
        // Mode 2 starts at the saved folder or null. Mode 3 falls back to the screenshot path when
        // no folder is saved.
        localBundle.putString("g_gen_par2", PrefUtils.getStringPref(this, "pstartdir2", null));
      } else if (this.browseMode == 3) {
        localBundle.putString("g_gen_par2", PrefUtils.getStringPref(this, "pssdir1", PrefUtils.getScreenshotPath(this)));
      } else if (this.browseMode == 4) {
        // Mode 4 asks the browser for the ffmpeg library file whose name ends in the build's
        // suffix.
        localBundle.putString("g_gen_par1", "libffmpeg" + BSPCfd.libSuffix);
      } else if (this.browseMode == 5)
      {
        localBundle.putString("g_gen_par1", this.browseFilter);
        localBundle.putInt("fbrowseR_pr1", resultExtra);
      }
      localFileBrowserFragment.setArguments(localBundle);
      localFileBrowserFragment.setRetainInstance(true);
      // After recreation the retained browser is already there and is not added again.
      if (!isBrowserShown()) {
        localFragmentTransaction.add(R.id.fsbcontent, localFileBrowserFragment, "mf_brwsf");
      }
      localFragmentTransaction.commit();
      // In these modes only the confirm button is useful, the same layout as
      // setActionButtons(true).
      showSelectOnly();
    }
  }
  
  /**
   * True shows only the confirm button, false shows add and remove.
   */
  public void setActionButtons(boolean browserShown)
  {
    ((Button)findViewById(R.id.addbtn)).setVisibility(browserShown ? View.GONE : View.VISIBLE);
    ((Button)findViewById(R.id.rmbtn)).setVisibility(browserShown ? View.GONE : View.VISIBLE);
    ((Button)findViewById(R.id.fokbtn)).setVisibility(browserShown ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Replaces the list with a browser that gets only the mode, and adds it to the back stack so
   * back returns to the list.
   */
  public void showBrowserFragment()
  {
    FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
    FileBrowserFragment localFileBrowserFragment = new FileBrowserFragment();
    Bundle localBundle = new Bundle();
    localBundle.putInt("fbrowseR_mode", this.browseMode);
    localFileBrowserFragment.setArguments(localBundle);
    localFileBrowserFragment.setRetainInstance(true);
    localFragmentTransaction.replace(R.id.fsbcontent, localFileBrowserFragment, "mf_brwsf");
    localFragmentTransaction.addToBackStack(null);
    localFragmentTransaction.commit();
    setActionButtons(true);
  }
  
  public void showSelectOnly()
  {
    ((Button)findViewById(R.id.addbtn)).setVisibility(View.GONE);
    ((Button)findViewById(R.id.rmbtn)).setVisibility(View.GONE);
    ((Button)findViewById(R.id.fokbtn)).setVisibility(View.VISIBLE);
  }
  
  @Override
  public void onBackPressed()
  {
    // Set before the back press is handled, so the caller gets 777 when the screen closes this
    // way.
    setResult(777);
    if (this.browseMode == 4) {
      PrefUtils.putBooleanPref(this, "pdefcodec", true);
    } else if (this.browseMode == 1) {
      // If the browser is open, this back press pops it, so add and remove are shown again.
      setActionButtons(!isBrowserShown());
    }
    super.onBackPressed();
  }
}
