/*
 * List preference whose entries are aspect ratios stored in the prfcasprc preference as a
 * '#'-separated string. loadRatios parses and filters that string into ratioList and uses each
 * entry's position as its value. setValue takes such a position, deletes that ratio, rewrites the
 * preference and reloads.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.nortalix.bspandroidl.free.R;

import java.util.ArrayList;
import java.util.List;

public class BSPListPrf extends ListPreference {
	 private Context context;
	 private final CharSequence ratios[]={"","16:10","16:9","4:3","2.35:1"};
	 private List<String> ratioList=new ArrayList<String>();
	 public void loadRatios(String add) {
		ratioList.clear();
		 String ar=PreferenceManager.getDefaultSharedPreferences(context).getString("prfcasprc", "");
		 if (add!=null && add.length()>2)
			 ar=ar+(ar.length()>1?"#"+add:add);
		if (ar!=null && ar.length()>2)
		{
		boolean correct=true;
		Float xx,xy;
		for (String r : ar.split("#")) {
			correct=true;
			String []ghl=r.split(":");
			if (ghl.length==2) {
			 try
			 {
				 xx=Float.parseFloat(ghl[0]); xy=Float.parseFloat(ghl[1]);
				 // Example: '21:9' gives 2.33 and is kept, while '0:1', '32:1' (32) and '1:20'
				 // (0.05) are dropped, as are entries without exactly one colon or with
				 // non-numbers.
				 if (!(xx!=0F && xy!=0F && xx/xy<16F && xx/xy>0.1)) correct=false;
			 }
			 catch (NumberFormatException ee)
			 { correct=false;  }
			} else correct=false; 
			if (correct) {
			 ratioList.add(r);
			}
		}
		}
		 int idx=0;
	        CharSequence entries[] = new CharSequence[ratioList.size()];
	        CharSequence entryValues[] = new CharSequence[ratioList.size()];
	        for (String r: ratioList) {
	            entries[idx]=r;
	            entryValues[idx]=String.valueOf(idx);
	            idx++;
	        }

	        setEntries(entries);
	        setEntryValues(entryValues);
	 }
	 public BSPListPrf(Context ctx) {
		 this(ctx, null);
	 }
	 public BSPListPrf(Context ctx, AttributeSet attrs) {
		 super(ctx, attrs);
	      context = ctx;
	      ratios[0]=ctx.getString(R.string.s_original);
	      loadRatios(null);
	  }
	 @Override
	 public void setValue(String value) {
	        int cc=0;
	        try
	        {
	         cc=Integer.parseInt(value);
	        }
	        catch (NumberFormatException ee)
	        {
	         cc=-1;
	        }
	        // A non-numeric or out-of-range value does nothing, and the value never reaches
	        // ListPreference.setValue, so choosing an entry deletes it.
	        if (cc>=0 && cc<ratioList.size()) {
	            ratioList.remove(cc); 
		        String newar="";
		        int idx=0;
		        for (String r: ratioList) {
		        	// The first kept ratio starts the string and each later one is prefixed with
		        	// '#': '16:9' and '4:3' give '16:9#4:3', and removing the last ratio stores an
		        	// empty string.
		        	newar=idx++==0?"":newar+"#";
		            newar=newar+r;
		        }
	         PrefUtils.putStringPref(context, "prfcasprc", newar);
	         loadRatios(null);            
	        }
	     }

}
