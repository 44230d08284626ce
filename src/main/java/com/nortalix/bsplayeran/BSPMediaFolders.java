package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.nortalix.bspandroidl.free.R;

/**
 * Folder list and file browser host; the intent mode picks the screen: 1 media folders, 2 and 3
 * folder choice, 4 codec, 5 filtered selection.
 */
public class BSPMediaFolders
  extends AppCompatActivity
{
  private int browseMode = 1;
  private String browseFilter = null;
  
  /**
   * The browser is identified solely by its fragment tag.
   */
  private boolean isBrowserShown()
  {
    return getSupportFragmentManager().findFragmentByTag("mf_brwsf") != null;
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    setTheme(AppSettings.themeId);
    super.onCreate(paramBundle);
    setContentView(R.layout.bspmedia_folders);
    Intent localIntent = getIntent();
    Bundle localExtras;
    String str;
    int i;
    // Without extras the mode stays 1 and the extra parameter becomes 0 instead of the default 1.
    if ((localIntent != null) && ((localExtras = localIntent.getExtras()) != null))
    {
      this.browseMode = localExtras.getInt("fbrowseR_mode", 1);
      this.browseFilter = localExtras.getString("fbrowseR_filter");
      str = localExtras.getString("fbrowseR_title");
      i = localExtras.getInt("fbrowseR_pr1", 1);
    }
    else
    {
      str = null;
      i = 0;
    }
    if (str != null) {
      setTitle(str);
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
      // After recreation the retained fragments already exist, so they are not added twice; the
      // buttons follow whichever is on top.
      if (((MediaFolderListFragment)localFragmentManager.findFragmentByTag("mf_fldl")) == null)
      {
        MediaFolderListFragment localMediaFolderListFragment = new MediaFolderListFragment();
        localMediaFolderListFragment.setRetainInstance(true);
        // Passes the activity extras unchanged to the folder list.
        localMediaFolderListFragment.setArguments(getIntent().getExtras());
        localFragmentManager.beginTransaction().add(R.id.fsbcontent, localMediaFolderListFragment, "mf_fldl").commit();
        setActionButtons(false);
      }
      else if (((FileBrowserFragment)localFragmentManager.findFragmentByTag("mf_brwsf")) == null)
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
        localBundle.putString("g_gen_par2", PrefUtils.getStringPref(this, "pstartdir2", null));
      } else if (this.browseMode == 3) {
        localBundle.putString("g_gen_par2", PrefUtils.getStringPref(this, "pssdir1", PrefUtils.getScreenshotPath((Context)this)));
      } else if (this.browseMode == 4) {
        // In mode 4 the browser looks for the ffmpeg library file matching this build's suffix.
        localBundle.putString("g_gen_par1", "libffmpeg" + BSPCfd.libSuffix);
      } else if (this.browseMode == 5)
      {
        localBundle.putString("g_gen_par1", this.browseFilter);
        localBundle.putInt("fbrowseR_pr1", i);
      }
      localFileBrowserFragment.setArguments(localBundle);
      localFileBrowserFragment.setRetainInstance(true);
      // After recreation the retained browser is already there and is not added again.
      if (!isBrowserShown()) {
        localFragmentTransaction.add(R.id.fsbcontent, localFileBrowserFragment, "mf_brwsf");
      }
      localFragmentTransaction.commit();
      // Non-folder modes only offer the confirm button.
      showSelectOnly();
    }
  }
  
  /**
   * True shows only the confirm button, false shows add and remove; 8 hides and 0 shows.
   */
  public void setActionButtons(boolean paramBoolean)
  {
    ((Button)findViewById(R.id.addbtn)).setVisibility(paramBoolean ? 8 : 0);
    ((Button)findViewById(R.id.rmbtn)).setVisibility(paramBoolean ? 8 : 0);
    ((Button)findViewById(R.id.fokbtn)).setVisibility(paramBoolean ? 0 : 8);
  }
  
  public void showBrowserFragment()
  {
    FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
    FileBrowserFragment localFileBrowserFragment = new FileBrowserFragment();
    Bundle localBundle = new Bundle();
    localBundle.putInt("fbrowseR_mode", this.browseMode);
    localFileBrowserFragment.setArguments(localBundle);
    localFileBrowserFragment.setRetainInstance(true);
    localFragmentTransaction.replace(R.id.fsbcontent, localFileBrowserFragment, "mf_brwsf");
    // Added to the back stack so Back returns to the folder list.
    localFragmentTransaction.addToBackStack(null);
    localFragmentTransaction.commit();
    setActionButtons(true);
  }
  
  public void showSelectOnly()
  {
    ((Button)findViewById(R.id.addbtn)).setVisibility(8);
    ((Button)findViewById(R.id.rmbtn)).setVisibility(8);
    ((Button)findViewById(R.id.fokbtn)).setVisibility(0);
  }
  
  @Override
  public void onBackPressed()
  {
    // Result 777 is reported on every Back press, whatever the mode.
    setResult(777);
    if (this.browseMode == 4) {
      PrefUtils.putBooleanPref(this, "pdefcodec", true);
    } else if (this.browseMode == 1) {
      // Evaluated before the pop: if the browser is showing, Back returns to the folder list, so
      // add and remove come back.
      setActionButtons(!isBrowserShown());
    }
    super.onBackPressed();
  }
}
