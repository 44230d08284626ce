/*
 * Builds the settings screen from pref_all, fills in values only known at runtime such as the
 * subtitle charset list, and attaches click handlers that clear the cache, history and saved
 * positions, open browsers and info screens, and download or reset a custom codec. Long work runs
 * on LibraryCleanupThread or ImportFreeDbThread. Each thread reports to a Handler on the main
 * thread, which dismisses the progress dialog and shows a toast. Summaries for the keys in
 * prefKeys are filled once in onCreate and then updated by onSharedPreferenceChanged, which is
 * registered only between onResume and onPause. Codec changes and the free-edition import in
 * onSizeChanged end the host activity with result code 60000.
 */
package com.nortalix.bsplayeran;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class PreferencesFragment extends android.support.v4.preference.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,TextStyleDialog.ColorListener,BoundsListener
{
	/**
	 * Set once in onCreate as the inverse of pdefcodec, so it holds the codec state from when the
	 * screen opened, not later toggles.
	 */
	private boolean customCodecSet;
	
	/**
	 * Keys whose summary shows their current value; refreshSummaries walks this list, and
	 * onSharedPreferenceChanged updates summaries only for keys found here.
	 */
	private final String[] prefKeys=
	{
			"pstapact","pdtapact","pswpact","pseeksec","pbgpb2","plswpact","prswpact","prfbkbtn",
			"prfbkbtnl1","prfmnbtn","prfmnbtnl","pswpact1","pscrorchg2","papreamp","pmaxhist",
			"pctrlstm"
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_all);

		
		final ListPreference charsets=(ListPreference)findPreference("psubenc1");
		final SortedMap<String,Charset> charsetMap=Charset.availableCharsets();
		// Both arrays are one longer than the charset map so that slot 0 can hold the "auto"
		// choice ahead of every real charset name.
		CharSequence[] entries=new CharSequence[charsetMap.size()+1];
		CharSequence[] values=new CharSequence[charsetMap.size()+1];
		int pos=0;
		for(Iterator<String> iter=charsetMap.keySet().iterator();iter.hasNext();)
		{
			// The first pass never calls next(), so the iterator still yields every charset name
			// into slots 1..n; with 3 charsets the loop runs 4 times and fills indices 0 to 3.
			if(pos==0)
			{
				entries[pos]=getString(R.string.s_auto);
				values[pos]="auto";
			}
			else
			{
				entries[pos]=iter.next();
				values[pos]=entries[pos];
			}
			pos++;
		}
		charsets.setEntries(entries);
		charsets.setEntryValues(values);

		
		final Preference subcolorPref=findPreference("psubsizclr");
		subcolorPref.setOnPreferenceClickListener(this);
		Bundle bundle=getActivity().getIntent().getExtras();
		if(bundle!=null)
		{
			// When the launching intent carries prefFrom 1, the psoftmode checkbox stays visible
			// but cannot be changed.
			if(bundle.getInt("com.nortalix.bsplayeran.prefFrom",0)==1)
			{
				final CheckBoxPreference swDecFree=(CheckBoxPreference)findPreference("psoftmode");
				if(swDecFree!=null)
				{
					swDecFree.setEnabled(false);
				}
			}
		}
        customCodecSet=!getPreferenceManager().getSharedPreferences().getBoolean("pdefcodec",true);
        
		final Preference prefC=findPreference("pclcac");
		prefC.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Deletes only the direct entries of the cache directory. cnt counts every
				// non-null entry whether or not delete() succeeded. No toast appears when the
				// directory is missing or cannot be listed.
				final File dirC=new File(PrefUtils.getCacheDir());
				if(dirC!=null && dirC.exists())
				{
					File[] fList=dirC.listFiles();
					if(fList==null)
					{
						return true;
					}
					int cnt=0;
					for(int f=0;f<fList.length;f++)
					{
						if(fList[f]==null)
						{
							continue;
						}
						fList[f].delete();
						cnt++;
					}
					Toast.makeText(getActivity(),String.format(getString(R.string.s_cache_del),cnt),Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			
		});
		final Preference icPref=findPreference("pclrdb");
		icPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				final ProgressDialog progressDialog=new ProgressDialog(getActivity());
				// Called on the main thread when cleanup mode 0 reports back. arg1 2 shows arg2 as
				// a deleted cache count, arg1 3 shows it as a deleted database count, and any
				// other value only closes the spinner.
				Handler threadCallback=new Handler(){
					@Override
					public void handleMessage(Message msg)
					{
						if(progressDialog!=null)
						{
							progressDialog.dismiss();
						}
						if(msg.arg1==2)
						{
							Toast.makeText(getActivity(),String.format(getString(R.string.s_cache_del),msg.arg2),Toast.LENGTH_SHORT).show();
						}
						else if(msg.arg1==3)
						{
							Toast.makeText(getActivity(),String.format(getString(R.string.s_db_del),msg.arg2),Toast.LENGTH_SHORT).show();
						}						
					}
				};
				final LibraryCleanupThread returnValue=new LibraryCleanupThread(threadCallback,getActivity(),0);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.s_cleandb));
				progressDialog.setCancelable(true);
				// Cancelling the spinner asks the cleanup thread to stop; the thread still reports
				// through threadCallback afterwards only if it chooses to send a message.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						returnValue.cancel();
					}
				});
				progressDialog.show();
				returnValue.start();
				return true;
			}
		});
		Preference pref=findPreference("bspabt");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), bsp_about.class);
					startActivity(intent);
					return true;
				}
			});
		}
		pref=findPreference("bspprivpol");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), bsp_priv_pol.class);
					startActivity(intent);
					return true;
				}
			});
		}
		pref=findPreference("prfsn");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					MediaScanThread.startScan(getActivity(), true);
					return true;
				}
			});
		}
		pref=findPreference("prfmedscfolder");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
					startActivity(intent);
					return true;
				}
			});
		}
		pref=findPreference("pstartdirbr");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
					intent.putExtra("fbrowseR_mode",2);
					startActivity(intent);
					return true;
				}
			});
		}
		pref=findPreference("pssshdirbr");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
					intent.putExtra("fbrowseR_mode",3);
					startActivity(intent);
					return true;
				}
			});
		}
		pref=findPreference("pselcustcodec");
		if(pref!=null)
		{
			// The summary shows BSPCfd.cpuLabel and the libffmpeg file name built from
			// BSPCfd.libSuffix. The picker opens in browse mode 4 and reports back under request
			// code 60000.
			pref.setSummary(BSPCfd.cpuLabel+" (libffmpeg"+BSPCfd.libSuffix+")");
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
					intent.putExtra("fbrowseR_mode",4);			
					startActivityForResult(intent,60000);
					return true;
				}
			});
		}
		pref=findPreference("pselcustcodecurl");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					AlertDialog.Builder editTextAlertBuilder=new AlertDialog.Builder(getActivity());
					editTextAlertBuilder.setTitle(R.string.s_custom_codec_url);
					editTextAlertBuilder.setMessage(R.string.s_custom_codec_urlw);
					final EditText editText=new EditText(getActivity());
					editText.setSingleLine(true);
					editTextAlertBuilder.setView(editText);
		            editTextAlertBuilder.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dlgCfirm,int whichButton)
		                {
		                	final String fileUrl=editText.getText().toString();		                	
		                	final ProgressDialog dialog=new ProgressDialog(getActivity());
		                	// The download goes to libffmpeg plus the suffix inside the activity's
		                	// cache directory, and any earlier file there is deleted before the
		                	// download starts.
		                	final File outputFile=new File(getActivity().getCacheDir(),"libffmpeg"+BSPCfd.libSuffix);
		                	if(outputFile.exists())
		                	{
		                		outputFile.delete();
		                	}
							final Handler downloadHandler=new Handler()
		    				{
		                        @Override
		                        public void handleMessage(Message msg)
		                        {
		    						// Only arg1 2 is handled. Installation is attempted only when
		    						// the downloader has finished and arg2 is 0; any failure shows
		    						// a toast and sets pdefcodec back to true.
		    						if(msg.arg1==2)
		    						{
		    							if(dialog!=null)
		    							{
		    								dialog.dismiss();
		    							}
		    							final Downloader downloader=(Downloader)msg.obj;
		    							if(!(downloader.isFinished() && msg.arg2==0 && BSPCfd.installCodec(getActivity(),outputFile.getAbsolutePath())))
		    							{
		    				    			Toast.makeText(getActivity(),R.string.s_codec_not_set,Toast.LENGTH_LONG).show();
		    				    			PrefUtils.putBooleanPref(getActivity(),"pdefcodec",true);
		    							}
		    							else
		    							{
		    				    			DialogInterface.OnClickListener okClicked=new DialogInterface.OnClickListener()
		    				    			{
		    									@Override
		    									public void onClick(DialogInterface dialog,int which) 
		    									{
		    										// After a successful install, confirming stops the
		    										// background service if it is running, deletes the
		    										// downloaded file and ends the activity with result
		    										// 60000.
		    										if(BSPbgcore.isServiceRunning())
		    										{
		    											final BSPbgcore core=BSPbgcore.getInstance();
		    											if(core!=null)
		    											{
		    												core.requestStop();
		    											}
		    										}
		    										outputFile.delete();
		    										getActivity().setResult(60000);
		    										getActivity().finish();
		    									}
		    				    			
		    				    			};
		    				    			GenericDialogFragment.show(getActivity(),0,R.string.s_codec_set,okClicked);
		    							}
		    						}
		                        }
		    				};
		    				// The cancel listener needs this downloader instance, so it is created
		    				// before the progress dialog is configured; the URL dialog is
		    				// dismissed only after the download has started.
		    				final Downloader downloader=new Downloader(downloadHandler,fileUrl,outputFile);
		    				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									downloader.cancel();
								}
							});
		    				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    				dialog.setIndeterminate(true);
		    				dialog.setMessage(getString(R.string.s_downloading));
		    				dialog.setCancelable(true);
		    				dialog.show();
		    				downloader.start();
		    				dlgCfirm.dismiss();
		                }
		            });
		            editTextAlertBuilder.setNegativeButton(R.string.s_cancel, new AlertDialog.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {
		                	
		                }
		            });
		            editTextAlertBuilder.show();
					return true;
				}
			});
		}
		pref=findPreference("pdefcodec");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The checkbox has already toggled when this listener runs, so defCodec is the
					// new value. The prompt appears only when switching back to the default while
					// a custom codec was active at screen open. It cannot be cancelled, and its OK
					// stops the service and finishes with 60000.
					boolean defCodec=((CheckBoxPreference)preference).isChecked();
					if(customCodecSet && defCodec)
					{
						final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.s_def_codec_set);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.s_ok,new DialogInterface.OnClickListener()
						{
			                public void onClick(DialogInterface dialog,int id)
			                {
			        			if(BSPbgcore.isServiceRunning())
			        			{
			        				final BSPbgcore core=BSPbgcore.getInstance();
			        				if(core!=null)
			        				{
			        					core.requestStop();
			        				}
			        			}
			        			getActivity().setResult(60000);
			        			getActivity().finish();
			                }  
						});
						final AlertDialog alert=builder.create();
						alert.show();
					}
					return true;
				}
			});
		}
		pref=findPreference("bspsd");
		if(pref!=null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{			
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					Intent intent = new Intent(getActivity(), bsp_doc.class);
					startActivity(intent);
					return true;
				}
			});
		}
		pref=findPreference("pclrhist");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{			
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				final ProgressDialog progressDialog=new ProgressDialog(getActivity());
				Handler threadCallback=new Handler(){
					@Override
					public void handleMessage(Message msg)
					{
						if(progressDialog!=null)
						{
							progressDialog.dismiss();
						}
						Toast.makeText(getActivity(),R.string.s_done,Toast.LENGTH_SHORT).show();						
					}
				};
				// Cleanup mode 3 clears history. Its callback always shows "done", and the spinner
				// is not cancelable, so no cancel listener is set.
				final LibraryCleanupThread returnValue=new LibraryCleanupThread(threadCallback,getActivity(),3);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.s_deletehistory));
				progressDialog.setCancelable(false);
				progressDialog.show();
				returnValue.start();
				return true;
			}
		});
		pref=findPreference("premlastres");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{			
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				// Saved positions are reset inside one transaction, and the store is released
				// before PrefUtils.refreshCount runs.
				PlaylistStore store=new PlaylistStore(getActivity());
				store.open();
				store.beginTransaction();
				store.resetPositions();
				store.commitTransaction();
				store.release();
				Toast.makeText(getActivity(),R.string.s_rem_last_pos_reset_msg,Toast.LENGTH_SHORT).show();
				PrefUtils.refreshCount();
				return true;
			}
		});
		pref=findPreference("pclrsettings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{			
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				Toast.makeText(getActivity(),R.string.s_reset_pref_done,Toast.LENGTH_LONG).show();
				final SharedPreferences prefs1=getPreferenceManager().getSharedPreferences();
				// "rtprffirsv"+1 is the key rtprffirsv1. Its value is read before clear() and
				// written back, and ipbspiver is set to 47. Every other key in these shared
				// preferences is removed, and the toast is shown before the commit.
				int firstVersion=prefs1.getInt("rtprffirsv"+1,0);
				final SharedPreferences.Editor prefsEditor=prefs1.edit();
	    		if(prefsEditor!=null)
	    		{
	    			prefsEditor.clear();
	    			prefsEditor.putInt("ipbspiver",47);
	    			prefsEditor.putInt("rtprffirsv"+1,firstVersion);
	    			prefsEditor.commit();
	    				
	    		}
				return true;
			}
		});
		// Below API 16 the puhwdec2 preference is disabled.
		if(Build.VERSION.SDK_INT<16)
		{
			pref=findPreference("puhwdec2");
			if(pref!=null)
			{
				pref.setEnabled(false);
			}
		}
		// These blocks always run, removing the listed preferences on every launch. Each removal
		// goes through the parent screen because removePreference acts on that group's direct
		// children.
		if(true)
		{
			PreferenceScreen pscreen=(PreferenceScreen)findPreference("prfpbmain");
			PreferenceScreen sscreen=(PreferenceScreen)pscreen.findPreference("prefsccustar");
			pscreen.removePreference(sscreen);
		}
		if(true)
		{
			PreferenceScreen pscreen=(PreferenceScreen)findPreference("prfaudprf");
			pscreen.removePreference(findPreference("papreamp"));
			pscreen.removePreference(findPreference("paud1chdm")); 
		}
		if(true)
		{
			PreferenceScreen pscreen=(PreferenceScreen)findPreference("psprefotherprf");
			pscreen.removePreference(findPreference("ploadfrpref"));
			
		}
		if(true)
		{
			PreferenceScreen pscreen=(PreferenceScreen)findPreference("prefstrmcat");
			pscreen.removePreference(findPreference("prfstpreb1"));
			
		}
		// Summaries are filled once here; after that, only change events update them.
		refreshSummaries();
        // pdropfa is always shown disabled.
        ListPreference df=(ListPreference)findPreference("pdropfa");
		df.setEnabled(false);
	}
	
	
	
	private void importSettingsFromFreeVersion()
	{
		// Flags 0 are passed to createPackageContext. If the free package is not installed,
		// NameNotFoundException leaves the context null and nothing is imported.
		int paystoreId=0;
        android.content.Context freecont=null;
        try
        {
        	freecont=BSPApplication.getAppContext().createPackageContext("com.nortalix.bspandroid.free", paystoreId);
        }
        catch(PackageManager.NameNotFoundException nameNF)
        {
        }
        if(freecont==null)
        {
        	return;
        }
		final SharedPreferences prefs=getPreferenceManager().getSharedPreferences();
		if(prefs==null)
		{
			return;
		}
		final SharedPreferences freeversionPrefs=PreferenceManager.getDefaultSharedPreferences(freecont);
		if(freeversionPrefs!=null)
		{
			final SharedPreferences.Editor editorI=prefs.edit();
			final Map<String,?> freeprefs=freeversionPrefs.getAll();
			// Each value is copied with its own type. Values of other types, such as string sets,
			// are skipped. Keys that already exist are overwritten, keys absent from the source
			// are kept, and a single commit writes them all.
			for(Map.Entry<String,?> entry:freeprefs.entrySet())
			{
				final Object v=entry.getValue();
				final String key=entry.getKey();
				if(v instanceof Boolean)
				{
					editorI.putBoolean(key,((Boolean)v).booleanValue());
				}
				else if(v instanceof Float)
				{
					editorI.putFloat(key,((Float)v).floatValue());
				}
				else if(v instanceof Integer)
				{
					editorI.putInt(key,((Integer)v).intValue());
				}
				else if(v instanceof Long)
				{
					editorI.putLong(key,((Long)v).longValue());
				}
				else if(v instanceof String)
				{
					editorI.putString(key,((String)v));
				}
			}
			editorI.commit();
		}
	}
	
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    // The listener is registered only while resumed, so changes made while paused do not
	    // update summaries here.
	    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onPause()
	{
		// The cache directory value used by PrefUtils.getCacheDir() is reset and rebuilt from the
		// current state each time the screen pauses.
		PrefUtils.resetCacheDir();
		PrefUtils.initCacheDir(getActivity());
	    super.onPause();
	    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		final SharedPreferences prefs=getPreferenceManager().getSharedPreferences();
		// The default subtitle size is 18, or 32 on xlarge screens from Honeycomb on. The default
		// colour is opaque white. The dialog reports the result back through onPicked.
		int defSubSize=18;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			int sizeLayout=getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
			if(sizeLayout==Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				defSubSize=32;
			}
		}
		final int size=prefs.getInt("psubsizclrs",defSubSize);
		final int color=prefs.getInt("psubsizclrc",0xFFFFFFFF);
		final TextStyleDialog dlg=new TextStyleDialog(getActivity(),this,size,color);
		dlg.show();
		return true;
	}
	
	@Override
	public void onPicked(int size,int color)
	{
		// Size and colour are saved together in one commit; if edit() returns null, nothing is
		// saved.
		final SharedPreferences.Editor prefsEditor=getPreferenceManager().getSharedPreferences().edit();
		if(prefsEditor==null)
		{
			return;
		}
		prefsEditor.putInt("psubsizclrs",size);
		prefsEditor.putInt("psubsizclrc",color);
		prefsEditor.commit();
	}
	
	private void refreshSummaries()
	{
		for(int p=0;p<prefKeys.length;p++)
		{
			final Preference pref=findPreference(prefKeys[p]);
			if(pref==null)
			{
				continue;
			}
			updateSummary(pref);
		}
	}
	/**
	 * Only list and edit-text preferences get a summary: the label of the selected entry, or the
	 * typed text. A null entry or text, or any other preference type, leaves the existing summary
	 * as it is.
	 */
	private void updateSummary(final Preference pref)
	{
		String summaryText=null;
		if(pref!=null && (pref instanceof ListPreference))
		{
			CharSequence summary=(CharSequence)((ListPreference)pref).getEntry();
            if(summary!=null)
            {
            	summaryText=summary.toString();
            }
		}
		else if(pref!=null && (pref instanceof EditTextPreference))
		{
			summaryText=((EditTextPreference)pref).getText();
		}
        if(summaryText!=null)
        {
        	pref.setSummary(summaryText);
        }
	}

	/**
	 * Linear scan over prefKeys using exact string equality.
	 */
	private boolean isPrefKey(final String key)
	{
		for(int k=0;k<prefKeys.length;k++)
		{
			if(prefKeys[k].equals(key))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key)
	{
		// Either aspect-ratio list reloads its choices from prfcasprc, or from an empty string if
		// unset, whenever it changes. This happens before the prefKeys check, because these keys
		// are not in that list.
		if("prfaspra".equals(key) || "prfasprr".equals(key))
		{
			BSPListPrf pref=(BSPListPrf)findPreference(key);
			if(pref!=null)
			{
				pref.loadRatios(sharedPreferences.getString("prfcasprc",""));
			}
		}
		if(!isPrefKey(key))
		{
			return;
		}
		updateSummary(findPreference(key));
        
	}
	
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference)
    {
    	// A nested PreferenceScreen opens in its own Dialog. Giving that dialog a new drawable
    	// from the constant state of the activity's background makes it match the activity. The
    	// result of super is discarded and false is returned.
    	super.onPreferenceTreeClick(preferenceScreen,preference);
        if(preference!=null && (preference instanceof PreferenceScreen))
        {
        	final Dialog dialog=((PreferenceScreen)preference).getDialog();
            if(dialog!=null)
            {
            	dialog.getWindow().getDecorView().setBackgroundDrawable(getActivity().getWindow().getDecorView().getBackground().getConstantState().newDrawable());
            }
        }
        return false;
    }
	@Override
	public void onSizeChanged(int mode,int conditions,int totalSize,int freeSize)
	{
		// Only mode 1 acts. conditions is a bit mask: 1 imports settings, 4 migrates the install
		// id and SMB hosts, and 2 kills the free process and imports its database. For example, 5
		// runs the first two and finishes at once, while 7 also starts the database import and
		// defers finishing to its callback.
		if(mode!=1)
		{
			return;
		}
		boolean triggerActivityFinish=false;
		if((conditions&1)!=0)
		{
			importSettingsFromFreeVersion();
			triggerActivityFinish=true;
		}
		if((conditions&4)!=0)
		{
			android.content.Context freecont=null;
	        try
	        {
	        	freecont=BSPApplication.getAppContext().createPackageContext("com.nortalix.bspandroid.free", 0);
	        }
	        catch(PackageManager.NameNotFoundException nameNF)
	        {
	        }
	        if(freecont!=null)
	        {
	        	// The cache is cleared so that getInstallId reads the free package's id.
	        	// PrefUtils.cryptKey is set from the saved id before the host list is re-encrypted
	        	// below, so the rewritten file uses that key.
	        	InstallId.clearCache();
				final String installId=InstallId.getInstallId(freecont);
	        	PrefUtils.cryptKey=InstallId.saveInstallId(BSPApplication.getAppContext(),installId);
	            List<String>smbHosts=new ArrayList<String>();
	            List<String>smbHostsIds=new ArrayList<String>();
	            // Pass 0 reads the free package's smbhosts.dat and pass 1 reads this app's own. A
	            // missing or unreadable file is skipped silently, and entries from both are
	            // concatenated without removing duplicates.
	            for(int s=0;s<2;s++)
	            {
	            	try
	                {
	            		FileInputStream fis=null;
	            		if(s==0)
	            		{
	            			fis=freecont.openFileInput("smbhosts.dat");
	            		}
	            		else
	            		{
	            			fis=BSPApplication.getAppContext().openFileInput("smbhosts.dat");
	            		}
	            		try 
	            		{									
	            			ObjectInputStream ois=new ObjectInputStream(fis);
							List<String> obj=(List<String>)ois.readObject();
							// entries are "id*url"; older entries have no id part
		            		for(String host:obj)
		            		{
		            			// For entries without '*', the id is taken from the host part of
		            			// the decrypted URL. smbHosts and smbHostsIds always grow
		            			// together, so their indexes line up.
		            			final int dpos=host.indexOf('*');
		            			if(dpos>=0)
		            			{
		            				smbHostsIds.add(host.substring(0,dpos));
		            				host=host.substring(dpos+1);
		            			}
		            			else
		            			{
		            				smbHostsIds.add(PrefUtils.getHostOnly(PrefUtils.decryptSmbUrl(host)));
		            			}
		            			smbHosts.add(PrefUtils.decryptSmbUrl(host));
		            		}
						} 
	            		catch(Exception e) 
						{
						}
	           			fis.close();
	                }
	                catch(Exception e) 
	                {
	                }
	            }
	            try
	            {
	            	// Replaces this app's smbhosts.dat with "id*encryptedUrl" entries, pairing
	            	// each host with the id at the same index h.
	            	FileOutputStream fos=getActivity().openFileOutput("smbhosts.dat",Context.MODE_PRIVATE);
	            	ObjectOutputStream oos=new ObjectOutputStream(fos);
	            	int h=0;
	            	final List<String> safeList=new ArrayList<String>();
	            	for(String rem:smbHosts)
	            	{
	            		String curHost=smbHostsIds.get(h)+'*'+PrefUtils.encryptSmbUrl(rem);
	            		safeList.add(curHost);
	            		h++;
	            	}
	            	oos.writeObject(safeList);
	            	fos.close();
	           	}
	            catch(Exception e)
	            {
	            }
	        }
			triggerActivityFinish=true;
		}
		if((conditions&2)!=0)
		{
			// kill the free version's process if it is running
			final ActivityManager actManager=(ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo>runningAppsL=actManager.getRunningAppProcesses();
			// Stops at the first process with the free package's name and kills it unless its pid
			// is 0.
			for(int r=0;r<runningAppsL.size();r++)
			{
				final ActivityManager.RunningAppProcessInfo rappInfo=runningAppsL.get(r);
				Log.i("BSP",rappInfo.processName);
				if(rappInfo.processName.equals("com.nortalix.bspandroid.free"))
				{
					if(rappInfo.pid!=0)
					{
						android.os.Process.killProcess(rappInfo.pid);
					}
					break;
				}
			}		
			// The database import runs on ImportFreeDbThread. Its callback dismisses the spinner,
			// shows "done" and finishes the activity with 60000.
			final ProgressDialog progressDialog=new ProgressDialog(getActivity());
			Handler threadCallback=new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
					Toast.makeText(getActivity(),R.string.s_done,Toast.LENGTH_LONG).show();
					getActivity().setResult(60000);
					getActivity().finish();
				}
			};
			final ImportFreeDbThread returnValue=new ImportFreeDbThread(threadCallback,getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.s_wait));
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					returnValue.cancel();
				}
			});
			progressDialog.show();
			returnValue.start();
			// The finish happens in the import callback instead, so the immediate finish below is
			// turned off even when bit 1 or 4 requested it.
			triggerActivityFinish=false;
		}
        if(triggerActivityFinish)
        {
			getActivity().setResult(60000);
			getActivity().finish();
        }
	}
	


}
