/*
 * Sets up and serves the browse fragment's views for a numeric view mode. Below 3 it uses the
 * fragment's own ListView, 3 a TwoWayView, 4 a CoverFlow gallery with an info line, 5 a GridView,
 * and any other value a BGallery. createBrowseView inflates the layout for the mode, setupAdapter
 * wires the adapter, clicks and context menu, and updateAdapter swaps in a new adapter.
 * getScrollPosition and restoreScrollPosition save and restore the place in one long.
 */
package com.nortalix.bsplayeran;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;
import org.lucasr.twowayview.TwoWayView;

import java.text.DecimalFormat;

public final class BrowseHelper {
	
	/**
	 * The mode must match the layout createBrowseView inflated, since each branch finds that
	 * layout's view by id. The fragment is cast to AdapterView.OnItemClickListener for modes 3, 5
	 * and below 3, and to BAdapterView.OnItemClickCallback otherwise. For mode 4 it is also cast
	 * to OnPositionChangeListener.
	 */
	public static final void setupAdapter(ListFragment lfrg, PlaylistAdapter adapter, int position) {
		
		if (position<3) {
			lfrg.setListAdapter(adapter);
			lfrg.getListView().setOnItemClickListener((AdapterView.OnItemClickListener)lfrg);				
			lfrg.registerForContextMenu(lfrg.getListView());
			
		} else
		if (position==5) {
			GridView gridview = (GridView)lfrg.getView().findViewById(R.id.gridview);
			gridview.setColumnWidth(BSPThumbMaker.sharedThumbWidth);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener((AdapterView.OnItemClickListener)lfrg);
			lfrg.registerForContextMenu(gridview);
			
		} else
		if (position==3) {
			TwoWayView listtw = (TwoWayView)lfrg.getView().findViewById(R.id.listtw);			
			if (listtw.getOrientation() == TwoWayView.Orientation.HORIZONTAL) {
				listtw.setItemMargin(10);
			}			
			listtw.setOnItemClickListener((AdapterView.OnItemClickListener)lfrg);
			lfrg.registerForContextMenu(listtw);
			listtw.setAdapter(adapter);
			
		} else {
			BGallery gallery = (BGallery) lfrg.getView().findViewById(R.id.gallery);
			gallery.setOnItemClickListener((BAdapterView.OnItemClickCallback)lfrg);
			lfrg.registerForContextMenu(gallery);
			gallery.setAdapter(adapter);
			
	        if (position == 4) {
	        	CoverFlow cf = (CoverFlow)gallery;
	        	
	        	cf.setOnChangeListener((OnPositionChangeListener)lfrg);
	        	
	        	// Negative spacing makes neighbouring covers overlap: a thumb width of 218 gives
	        	// 218 / 2.725 = 80, so spacing -80.
	        	double s =  adapter.getSource().getThumbWidth() / 2.725;
	        	gallery.setSpacing(-(int)s);	        		
	        	
	            gallery.setAnimationDuration(1000);
	            
	            bindFlowInfoListener(lfrg, adapter, cf);
	        }
		}
		
		// Setup separators
		if (position>1) {
			lfrg.getListView().setDivider(new ColorDrawable(0x00000000));
		} else {
			if (AppThemes.listDivider!=null) {
				lfrg.getListView().setDivider(AppThemes.listDivider);
				lfrg.getListView().setDividerHeight(1);
			}
		}

		lfrg.setHasOptionsMenu(true);
		
	}
	
	/**
	 * Replaces only the adapter; listeners set by setupAdapter stay. The gallery branch recomputes
	 * the overlap spacing from the new adapter's thumb width and asks it to redraw.
	 */
	public static final void updateAdapter(ListFragment lfrg, PlaylistAdapter adapter, int position) {
		
		if (position==5) {
			GridView gridview = (GridView)lfrg.getView().findViewById(R.id.gridview);
			gridview.setAdapter(adapter);			
		} else
		if (position<3) {
			lfrg.setListAdapter(adapter);
			
		} else
		if (position==3) {
			TwoWayView listtw = (TwoWayView)lfrg.getView().findViewById(R.id.listtw);
			if (listtw!=null) listtw.setAdapter(adapter);
		} else {			
			BGallery gallery = (BGallery) lfrg.getView().findViewById(R.id.gallery);
			if (gallery!=null) {
				gallery.setAdapter(adapter);
				if (adapter!=null) {
		        	double s =  adapter.getSource().getThumbWidth() / 2.725;
		        	gallery.setSpacing(-(int)s);
					adapter.notifyDataSetChanged();
				}
			}
		}		
	}	
	
	/**
	 * Keeps the finfo text line in step with the cover flow's selection.
	 */
	private static final void bindFlowInfoListener(final ListFragment lfrg, final PlaylistAdapter adapter, final CoverFlow flow) {
    	final TextView info_ = (TextView)lfrg.getView().findViewById(R.id.finfo);
    	
    	if (AppThemes.lightTheme) info_.setTextColor(0xFF000000);
    	
    	flow.setOnItemSelectedListener(new BAdapterView.OnItemSelectedListener() {
	        
    		@Override
    		public void onItemSelected(BAdapterView<?> parent, View view, int position, long id) {
	            FileEntry fe = (FileEntry)flow.getItemAtPosition(position);
	            if ((fe==null) || (adapter==null)) return;
	            
	            // For the third of 10 items the line reads "3/10 - name - 1.5KiB", with " -
	            // position/duration" added when the duration is above 0. Directories show only
	            // index, count and name.
	            int count = adapter.getCount();
	            
	            if (fe.isDirectory()) {
	            	if (info_!=null) info_.setText((position+1) +  "/" + count + " - " + fe.getDisplayName());
	            	return;
	            }
	            
	            long dur = fe.getDuration();
	            long pos = fe.getPosition();
	            long siz = fe.getLastPlayed();
	            
	            final DecimalFormat dformat = new DecimalFormat("###.##");            
	            
	            String size;
	            // Below 1024 the float form keeps a trailing ".0", so 512 shows as "512.0B".
	            if (siz<1024) {
	            	size = Float.toString(siz) + "B";
	            } else
	            if (siz<1024*1024) {
	            	// Divided as a double, so the format keeps two decimals: 1536 bytes shows as
	            	// "1.5KiB".
	            	size = dformat.format(siz / 1024.0) + "KiB";
	            } else {
	            	// From 1 MiB up: 5767168 bytes show as "5.5MiB".
	            	size = dformat.format((siz / 1024.0) / 1024.0) + "MiB";
	            }
	            
	            String text = (position+1) +  "/" + count + " - " + fe.getDisplayName() + " - " + size;
	            if (dur>0)
	            {
	            	text = text + " - " + PrefUtils.formatHms(pos) + "/" + PrefUtils.formatHms(dur);
	            }
	            
	            if (info_!=null) info_.setText(text);
	        }

	        @Override
	        public void onNothingSelected(BAdapterView<?> parent)
	        {
	            if (info_!=null) info_.setText("");
	        }
	    });
	}
	
	/**
	 * Inflates the mode's layout without attaching it to the container. It then registers the
	 * fragment, which must implement ViewTreeObserver.OnPreDrawListener, on the main list, grid or
	 * gallery view. The header starts blank.
	 */
	public static final View createBrowseView(ListFragment lfrg, int position, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view;
		if (position==5) {
			view = inflater.inflate(R.layout.browse_tv5, null);
		} else
		if (position<3) {
            view = inflater.inflate(R.layout.browse_tv0, null);        
    	} else if (position==4) {
            view = inflater.inflate(R.layout.browse_tv4, null);         
        } else {
        	view = inflater.inflate(R.layout.browse_tv3, null);         
        }
		
	    View tw = null;
		if (position==5) {
			tw = view.findViewById(R.id.gridview);	    	
	    } else
	    if (position==3) {
	    	tw = view.findViewById(R.id.listtw);
	    } else {
	    	// Mode 4 and modes above 5 look for the gallery; below 3 it is the standard android
	    	// list id.
	    	int id = (position<3) ? android.R.id.list : R.id.gallery;
	    	tw = view.findViewById(id);
	    }
		
		if (tw!=null) {
			
			ViewTreeObserver vto = tw.getViewTreeObserver();
			if (vto!=null) {
				vto.addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)lfrg);
			}
		}
		
		TextView tv = (TextView)view.findViewById(R.id.bHeader);
		if (tv!=null) tv.setText("");
		
		return view;
	}
	
	//return adapterposition, viewtop
	public static final long getScrollPosition(ListFragment lfrg, int position) {
		
		// With no fragment, the result 0 restores to the first item at offset 0. A missing view
		// gives -1, whose low word reads back as -1, so restoreScrollPosition skips it.
		if (lfrg==null) return 0;
		
		int adapter_position = -1;
		int view_top = 0;
		
		if (position==3) {
			TwoWayView twview = (TwoWayView)lfrg.getView().findViewById(R.id.listtw);
			if (twview==null) return -1;
			
	        adapter_position = twview.getFirstVisiblePosition();
	        View v = twview.getChildAt(0);
	        view_top = (v==null) ? 0 : v.getTop();
	        
		} else 
		if (position==5) {
	        GridView gridview = (GridView)lfrg.getView().findViewById(R.id.gridview);
	        // The grid saves only its first visible item and the gallery its selected item, so
	        // both keep a top offset of 0.
	        adapter_position = gridview.getFirstVisiblePosition();
		} else
		if (position>3) {
			BGallery gallery = (BGallery) lfrg.getView().findViewById(R.id.gallery);
			if (gallery==null) return -1;
			
	        adapter_position = gallery.getSelectedItemPosition();			
		} else {
			
			ListView listview = lfrg.getListView();
			if (listview==null) return -1;		
			
	        adapter_position = listview.getFirstVisiblePosition();
	        View v = listview.getChildAt(0);
	        view_top = (v==null) ? 0 : v.getTop();
		}
		
		// Packs the child's top offset into the high 32 bits and the adapter position into the low
		// 32. Position 5 with top -20 gives (-20L << 32) | 5, which restores as 5 and -20.
		return ((long)view_top << 32) | adapter_position;
	}
	  
	public static final void restoreScrollPosition(ListFragment lfrg, int position, long value) {
		if (position==3) {
			TwoWayView twview = (TwoWayView)lfrg.getView().findViewById(R.id.listtw);
			// The masked low word is cast back to int, so a saved -1 stays negative and is
			// ignored. The >>> 32 then int cast brings back a negative top.
			int adapter_position = (int)(value & 0x00000000FFFFFFFFL);
			if (twview!=null && adapter_position>=0) {
				twview.setSelectionFromOffset(adapter_position, (int)(value >>> 32));
			}
			return;
		} else
		if (position==5) {
			GridView gridview = (GridView)lfrg.getView().findViewById(R.id.gridview);
			int adapter_position = (int)(value & 0x00000000FFFFFFFFL);
			// Grid and gallery positions are also checked against the current item count, so a
			// position past the end is ignored.
			if (adapter_position>=0 && adapter_position<gridview.getCount()) {
				gridview.setSelection(adapter_position);
			}
			return;
			
		} else if (position>=3) {
			BGallery gallery = (BGallery) lfrg.getView().findViewById(R.id.gallery);
			if (gallery!=null) {
				int adapter_position = (int)(value & 0x00000000FFFFFFFFL);
				if (adapter_position>=0 && adapter_position<gallery.getCount()) {
					gallery.setSelection(adapter_position, false);
				}
			}

			return;
		}
				
		ListView listview = lfrg.getListView();
		if (listview!=null) {
			int adapter_position = (int)(value & 0x00000000FFFFFFFFL);
			int view_top = (int)(value >>> 32);
			
			if (adapter_position>=0) {
				listview.setSelectionFromTop(adapter_position, view_top);
			}
		}
		
	}
	
	public static final void setHeaderText(ListFragment lfrg, String str) {

		View view = lfrg.getView();
		if (view==null) return;
		
		TextView tv = (TextView)view.findViewById(R.id.bHeader);
		if (tv!=null) tv.setText(str==null?"-":str);
	}

	/**
	 * Without notify, the views keep their old look until the adapter is next notified.
	 */
	public static final void toggleAdapterState(PlaylistAdapter adapter, boolean notify) {
		if (adapter==null) return;
		
		adapter.setSelectionMode(!adapter.isSelectionMode());
		if (notify) {
			adapter.notifyDataSetChanged();
		}
	}
		
}
