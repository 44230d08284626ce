/*
 * Binds file-browser entries from a PlaylistAdapter to list rows, gallery images or GridView
 * cells, and fills each image with a thumbnail that a worker task loads. getView picks a layout
 * from viewMode, which the constructor sets (mode 4 becomes mode 3 with wideRatio). It sets the
 * text and the selection checkbox, draws folder icons at once, and hands files to loadThumbnail.
 * loadThumbnail shows a placeholder AsyncDrawable that refers weakly to a ThumbnailTask; the task
 * waits on lock while paused, gets a bitmap through loadBitmap (a cached .tjpg if one exists,
 * otherwise a type icon picked by extension) and applies it only if the view still holds that
 * task. updateSize writes the shared BSPThumbMaker sizes and this adapter's thumbWidth and
 * thumbHeight, and release() recycles the bitmaps the adapter owns.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * One instance serves one view mode, because viewMode is set only in the constructor; the
 * placeholder, the cached type icons and the thumb sizes all depend on that mode, so a different
 * mode needs a new adapter.
 */
public final class ThumbnailAdapter {
    private Resources resources;
    private LayoutInflater inflater = null;
    /**
     * Layout mode: 0 and 1 are list rows, 2 and 3 are grid items, 3 with wideRatio is the gallery
     * image path and 5 is a GridView cell. The constructor turns mode 4 into 3 with wideRatio set.
     */
    private int viewMode = 1;
    /**
     * Resource id of the image background for grid modes under the dark theme: the app theme's
     * background if it is set, otherwise the first Gallery1 styled attribute.
     */
    private int defaultBackground;
    /**
     * Supplies the items, the count and the selection state; it is read on every bind and by the
     * checkbox click handlers.
     */
    private PlaylistAdapter source2 = null;
    /**
     * Set to null by release(); getView checks it to stop binding after release.
     */
    private Context context = null;
    /**
     * Set only for mode 4, which then runs as mode 3 with the gallery image path and a 0.80 size
     * factor instead of 0.75.
     */
    private boolean wideRatio = false;
    /**
     * Type icons built on first use and then returned for every later entry of the same type;
     * release() recycles them.
     */
    private Bitmap defaultIcon = null;
    /**
     * Placeholder shown inside each AsyncDrawable while its task runs, and drawn behind a fading
     * image; its shape depends on the mode.
     */
    private Bitmap loadingBitmap = null;
    private Bitmap videoIcon, audioIcon, subtitleIcon;
    /**
     * Copy of the light-theme flag at construction; when true, loaded thumbnails fade in instead
     * of appearing at once.
     */
    private boolean animateChanges = true;

    /**
     * Read by worker tasks without taking lock; once true, tasks drop their results and recycle
     * the bitmaps they loaded.
     */
    private boolean released = false;
    /**
     * While true, every task waits on lock before loading. The wait only ends on a notify of lock
     * (or a spurious wakeup), so clearing this flag must come with lock.notifyAll().
     */
    protected boolean paused = false;
    private final Object lock = new Object();

    /**
     * Hold the larger and the smaller side of the size that updateSize last used, whatever the
     * orientation.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * This adapter's image size for mode 3 and the gallery image path; zero until updateSize gets
     * a nonzero size.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;

    /**
     * Order matters: viewMode and wideRatio must be set before updateSize, which reads viewMode
     * (mode 5 resizes the GridView inside overlay) and reaches computeThumbSize, which reads
     * wideRatio. The placeholder is built last because mode 3 sizes it from thumbWidth and
     * thumbHeight.
     */
    public ThumbnailAdapter(Context cx, PlaylistAdapter obj, int thumbMode, View overlay) {
        released = false;

        viewMode = thumbMode;
        // Mode 4 becomes mode 3, and wideRatio marks it for the gallery image path in getView and
        // loadBitmap.
        if (viewMode == 4) {
            viewMode--;
            wideRatio = true;
        } else {
            wideRatio = false;
        }

        inflater = (LayoutInflater) cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The TypedArray is recycled right after use; a nonzero theme background overrides the
        // styled attribute.
        TypedArray a = cx.obtainStyledAttributes(R.styleable.Gallery1);
        if (AppThemes.themeBackground != 0) {
            defaultBackground = AppThemes.themeBackground;
        } else {
            defaultBackground = a.getResourceId(0, 0);
        }
        a.recycle();

        // thumbWidth and thumbHeight are still zero in a new instance, so this runs on every
        // construction; with a context and 0,0 it uses the display size.
        if (BSPThumbMaker.sharedThumbWidth == 0 || BSPThumbMaker.sharedThumbHeight == 0 || thumbWidth == 0 || thumbHeight == 0) {
            updateSize(cx, 0, 0, overlay);
            ThumbnailHelper.recalcThumbSize();
        }

        ThumbnailHelper.loadIcons(cx);

        source2 = obj;
        context = cx;
        resources = context.getResources();

        // Mode 2 gets an empty thumb for the theme, modes 3 and 5 a bordered blank of thumbWidth
        // by thumbHeight, and modes 0 and 1 a blank thumb.
        if (viewMode > 1) {
            if (viewMode < 3) {
                loadingBitmap = ThumbnailHelper.createEmptyThumb(AppThemes.lightTheme);
            } else {
                loadingBitmap = ThumbnailHelper.createBorderedBlank(thumbWidth, thumbHeight);
            }
        } else {
            loadingBitmap = ThumbnailHelper.createBlankThumb();
        }
        animateChanges = AppThemes.lightTheme;
    }

    /**
     * After this call getView returns the view it is given, and running tasks drop their results.
     * Bitmaps recycled here must not be drawn again.
     */
    public void release() {
        released = true;
        if (loadingBitmap != null) {
            loadingBitmap.recycle();
            loadingBitmap = null;
        }
        if (defaultIcon != null) {
            defaultIcon.recycle();
            defaultIcon = null;
        }
        if (videoIcon != null) {
            videoIcon.recycle();
            videoIcon = null;
        }
        if (audioIcon != null) {
            audioIcon.recycle();
            audioIcon = null;
        }
        if (subtitleIcon != null) {
            subtitleIcon.recycle();
            subtitleIcon = null;
        }
        context = null;
    }

    /**
     * Computes the shared thumbnail size in BSPThumbMaker.sharedThumbWidth and sharedThumbHeight, which hold width
     * and height, plus this adapter's own thumb size. When a context is given, the display size
     * replaces the passed width and height. If there is no WindowManager, nothing changes.
     */
    public void updateSize(Context cxt, int thumb_width, int thumb_height, View overlay) {
        // Without a context, the passed size is used as it is. If either side is zero, nothing is
        // computed.
        int width = thumb_width, height = thumb_height;
        if (cxt != null) {
            WindowManager pWIndowsManager = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
            if (pWIndowsManager == null) {
                // Returns before any field changes, so the earlier sizes stay.
                return;
            }
            Display display = pWIndowsManager.getDefaultDisplay();
            // These sides follow the current orientation, so width below height means portrait.
            width = display.getWidth();
            height = display.getHeight();
        }

        if (width != 0 && height != 0) {
            if (width < height) {
                // Mode 5 splits the display width into GridView columns with 10 dp of padding
                // each. Example: 720 px wide at density 2 gives a padding of 20 and 3 columns, so
                // each column is (720 - 60) / 3 = 220 px; at 480 px or less there are 2 columns.
                if (viewMode == 5) {
                    GridView grid = overlay.findViewById(R.id.gridview);
                    final float scale = cxt.getResources().getDisplayMetrics().density;
                    final float cellPadding = (float) (10 * scale);
                    float count = 3;
                    if (width <= 480) {
                        count = 2;
                    }
                    BSPThumbMaker.sharedThumbWidth = (int) ((width - count * cellPadding) / count);
                    grid.setColumnWidth( BSPThumbMaker.sharedThumbWidth );
                    grid.setNumColumns((int)count);
                    grid.setDrawSelectorOnTop(true);
                } else {
                    // Example: 720 x 1280 gives 720 * 0.65 = 468.
                    BSPThumbMaker.sharedThumbWidth = (int) (width * 0.65);
                }
                // Height follows a 16:9 ratio: 468 / 1.777777778 = 263.25, truncated to 263.
                BSPThumbMaker.sharedThumbHeight = (int) (BSPThumbMaker.sharedThumbWidth / 1.777777778);
            } else {
                if (viewMode == 5) {
                    GridView grid = overlay.findViewById(R.id.gridview);
                    final float scale = cxt.getResources().getDisplayMetrics().density;
                    final float cellPadding = (float) (10 * scale);
                    float count = 3;
                    // Landscape grids use 4 columns when wider than 800 px. Example: 1280 px at
                    // density 2 gives (1280 - 80) / 4 = 300 px per column and a height of 168.
                    if (width > 800) {
                        count = 4;
                    }
                    BSPThumbMaker.sharedThumbWidth = (int) ((width - count * cellPadding) / count);
                    grid.setColumnWidth((int) (BSPThumbMaker.sharedThumbWidth));
                    grid.setNumColumns((int)count);
                    grid.setDrawSelectorOnTop(true);
                } else {
                    // Scaling the shorter side, here the height, gives the same shared size as in
                    // portrait: 1280 x 720 gives 468, as 720 x 1280 does.
                    BSPThumbMaker.sharedThumbWidth = (int) (height * 0.65);
                }
                BSPThumbMaker.sharedThumbHeight = (int) (BSPThumbMaker.sharedThumbWidth / 1.777777778);
            }

            // When the caller passes no size, this adapter's own thumb size is based on the
            // display.
            if (thumb_width == 0 || thumb_height == 0) {
                thumb_width = width;
                thumb_height = height;
            }

            // The sides are swapped so that screenWidth always holds the larger one.
            if (thumb_width > thumb_height) {
                screenWidth = thumb_width;
                screenHeight = thumb_height;
            } else {
                screenWidth = thumb_height;
                screenHeight = thumb_width;
            }

            // Gets the sides unswapped, so the orientation picks the branch there.
            computeThumbSize(thumb_width, thumb_height);
        }
    }

    /**
     * Scales the shorter side by 0.75, or 0.80 when wideRatio is set, and derives the other side
     * at 16:9. Example in landscape 1280 x 720: the height starts at 720 * 0.75 = 540,
     * pendingWidth is added, and the width is that height times 1.777777778. In portrait 720 x
     * 1280 the width is 540 and the height is 540 / 1.777777778 = 303.
     */
    private void computeThumbSize(int thumb_width, int thumb_height) {
        double coeff = 0.75;
        if (wideRatio) {
            coeff = 0.80;
        }
        if (thumb_width > thumb_height) {
            thumbHeight = (int) (thumb_height * coeff);
            thumbHeight += ThumbnailHelper.pendingWidth;
            thumbWidth = (int) (thumbHeight * 1.777777778);
        } else {
            thumbWidth = (int) (thumb_width * coeff);
            thumbHeight += ThumbnailHelper.pendingWidth;
            thumbHeight = (int) (thumbWidth / 1.777777778);
        }
    }

    /**
     * Zero until updateSize has run with a nonzero size.
     */
    public int getThumbWidth() {
        return thumbWidth;
    }

    public final View getView(int position, View convertView, ViewGroup parent, int defaultResId, Selectable<FileEntry> list) {
        // context is null only after release(); the given view comes back untouched.
        if (context == null) {
            return convertView;
        }
        // Mode 5 and the wide mode 3 have their own binders; every other mode shares the row code
        // below.
        if (viewMode == 5) {
            return getGridView(position, convertView, parent);
        } else if (wideRatio & viewMode == 3) {
            return getImageView(position, convertView, parent);
        }
        View view;
        ViewHolder holder;
        // The layout is inflated and the holder built only for a new row; a recycled row keeps its
        // holder in its tag along with the colors and sizes set below.
        if (convertView == null) {
            if (viewMode == 0) {
                view = inflater.inflate(AppThemes.listItemLayout, null);
            } else if (viewMode > 1) {
                view = inflater.inflate(AppThemes.gridItemLayout, null);
            } else {
                view = inflater.inflate(AppThemes.fileItemLayout, null);
            }
            holder = new ViewHolder();
            holder.title = view.findViewById(R.id.folder);
            holder.size = view.findViewById(R.id.fsize);
            // Layouts without an fsize view show size and position together in fpossize; layouts
            // with fsize put the position in fpos.
            if (holder.size == null) {
                holder.info = view.findViewById(R.id.fpossize);
            } else {
                holder.info = view.findViewById(R.id.fpos);
            }
            holder.icon = view.findViewById(R.id.icon);
            holder.checkBox = view.findViewById(R.id.selcbox);
            // The click handler reads the row position from the checkbox tag. The tag, visibility,
            // checked and enabled state are set each time a row is bound.
            if (holder.checkBox != null) {
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        int pos = (Integer) cb.getTag();
                        if (source2 != null && cb != null) {
                            source2.setSelected(pos, cb.isChecked());
                        }
                    }
                });
            }
            // Text colors are set only when the row is inflated; recycled rows keep them.
            if (AppThemes.lightTheme) {
                holder.title.setTextColor(0xFF000000);
                if (holder.info != null) {
                    holder.info.setTextColor(0xFF999999);
                }
            }
            // The icon size depends on the mode: mode 2 uses the shared BSPThumbMaker size, and
            // only under the light theme; modes 0 and 1 use the ThumbnailHelper thumb size.
            if (viewMode == 2) {
                if(AppThemes.lightTheme) {
                    ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
                    params.width = BSPThumbMaker.sharedThumbWidth;
                    params.height = BSPThumbMaker.sharedThumbHeight;
                }
            } else if (viewMode <= 1) {
                ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
                params.width = ThumbnailHelper.thumbWidth;
                params.height = ThumbnailHelper.thumbHeight;
            }
            if (viewMode > 1 && !AppThemes.lightTheme) {
                holder.icon.setBackgroundResource(defaultBackground);
            }
            // Only the non-wide mode 3 gets here. The icon is fixed at thumbWidth by thumbHeight
            // and the title is 2 px wider, centered under it.
            if (viewMode == 3) {
                holder.title.setWidth(thumbWidth + 2);
                holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.icon.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, thumbHeight));
                holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // A recycled row carries the previous position's checkbox state, so the tag, visibility,
        // checked and enabled state are all set again on each bind.
        if (holder.checkBox != null) {
            holder.checkBox.setTag(Integer.valueOf(position));
            holder.checkBox.setVisibility(source2.isSelectionMode() ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(source2.isSelected(position));
            holder.checkBox.setEnabled(source2.isItemEnabled(position));
        }
        ImageView imgView = holder.icon;
        // A position outside the source's range leaves the row's earlier content in place.
        if (position >= 0 && position < source2.getCount()) {
            FileEntry obj = (FileEntry)source2.getItem(position);
            // Folders never start a task. Setting a plain bitmap replaces any AsyncDrawable, so a
            // task still loading a previous file for this recycled view no longer finds itself
            // attached and drops its result.
            if (obj.isDirectory()) {
                holder.title.setText(obj.getDisplayName());

                if (viewMode > 1) {
                    // The grid folder icon is drawn only once the shared size is known; otherwise
                    // the image is left as it was.
                    if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                        if (viewMode < 3) {
                            imgView.setImageBitmap(ThumbnailHelper.drawOverlay(ThumbnailHelper.iconFolder, false, AppThemes.lightTheme));
                        } else {
                            imgView.setImageBitmap(ThumbnailHelper.padToSize(ThumbnailHelper.iconFolder,
                                    thumbWidth, thumbHeight, false));
                        }
                    }
                } else {
                    if (viewMode >= 0) {
                        // An entry of rank 5 gets the back icon instead of the folder icon.
                        if (obj.getRank() == 5) {
                            imgView.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconBack));
                        } else {
                            imgView.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconFolder));
                        }
                        imgView.setTag(null);
                    }
                    if (holder.size != null) {
                        holder.size.setText("");
                    }
                    // Assumes every list layout has an info view, either fpos or fpossize.
                    holder.info.setText("");
                }
            } else {
                long duration = obj.getDuration();
                long pos = obj.getPosition();
                // The value from getLastPlayed is formatted as a byte size here.
                long flen = obj.getLastPlayed();
                Date datelm = new Date(obj.getDate());

                String tmp;
                DecimalFormat fmt = new DecimalFormat("###.##");
                // Long division truncates before formatting. Example: 500 gives "500.0B"; 5,000
                // gives 5000 / 1024 = 4, shown as "4KiB"; 5,000,000 gives 4882 and then 4, shown
                // as "4MiB".
                if (flen < 1024) {
                    tmp = Float.toString(flen) +  "B";
                } else if (flen < 1024 * 1024) {
                    tmp = fmt.format(flen / 1024) + "KiB";
                } else {
                    tmp = fmt.format(flen / 1024 / 1024) +  "MiB";
                }

                if (viewMode > 1) {
                    holder.title.setText(obj.getDisplayName());
                } else {
                    final String currItem = obj.getPath();
                    if (currItem == null) {
                        // A file without a path returns before loadThumbnail, so its icon keeps
                        // whatever the row showed before.
                        return view;
                    }
                    holder.title.setText(obj.getDisplayName());
                    // Paths using the smb scheme get a " (LAN)" suffix after the size.
                    if (currItem.startsWith("smb://")) {
                        tmp = tmp + " (LAN)";
                    }
                    // The combined layout shows position and duration, then the size after a bar;
                    // the split layout puts the size in its own view and shows position and
                    // duration only when a duration is known.
                    if (holder.size == null) {
                        if (duration > 0) {
                            holder.info.setText(PrefUtils.formatHms(pos) + "/" + PrefUtils.formatHms(duration) + " | " + tmp);
                        } else {
                            holder.info.setText(tmp);
                        }
                    } else {
                        holder.size.setText(tmp);
                        if (duration > 0) {
                            holder.info.setText(PrefUtils.formatHms(pos) + "/" + PrefUtils.formatHms(duration));
                        } else {
                            holder.info.setText("");
                        }
                    }
                }
                // Starts or keeps the background load; the image shows the placeholder until it
                // finishes.
                loadThumbnail(imgView, obj, position);
            }
        }
        return view;
    }

    /**
     * Child views cached in each row's tag. A field stays null when the layout lacks that view;
     * the grid binder fills only title, icon and checkBox.
     */
    class ViewHolder {
        TextView title;
        TextView size;
        TextView info;
        ImageView icon;
        CheckBox checkBox;
    }

    /**
     * Gallery binder for the wide mode 3: each item is just an ImageView sized thumbWidth by
     * thumbHeight, with no text or checkbox.
     */
    private View getImageView(int position, View view, ViewGroup parent) {
        ImageView imageView = null;
        if (view == null) {
            // BImageView is used from API level 16 on; older levels get a plain ImageView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView = new BImageView(context);
            } else {
                imageView = new ImageView(context);
            }
            imageView.setLayoutParams(new BGallery.LayoutParams(thumbWidth, thumbHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (!AppThemes.lightTheme) {
                imageView.setBackgroundResource(defaultBackground);
            }
        } else {
            imageView = (ImageView) view;
        }
        // Checked only when assertions are enabled; both branches above always assign imageView.
        assert (imageView != null);
        if (position >= 0 && position < source2.getCount()) {
            final FileEntry obj = (FileEntry)source2.getItem(position);
            if (obj.isDirectory()) {
                // Folders are drawn directly: framed at thumbWidth by thumbHeight under the light
                // theme, composed at the shared size under the dark one.
                if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                    if (AppThemes.lightTheme) {
                        imageView.setImageBitmap(ThumbnailHelper.frameBitmap(ThumbnailHelper.iconFolder, thumbWidth, thumbHeight, false));
                    } else {
                        imageView.setImageBitmap(ThumbnailHelper.composeIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconFolder, false));
                    }
                }
            } else {
                loadThumbnail(imageView, obj, position);
            }
        } else {
            // An out-of-range position is logged and the view returned as it was.
            Log.e("BSP", "pos fail posiotion:" + position + ", count:" + source2.getCount());
        }
        return imageView;
    }

    /**
     * Binder for mode 5. Each cell is the shared thumb size, which updateSize computed for this
     * mode in the constructor along with the GridView's column width.
     */
    public View getGridView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            v = inflater.inflate(R.layout.grid_item, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight);
            v.setLayoutParams(params);

            holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.folder);
            holder.icon = (ImageView) v.findViewById(R.id.icon);
            holder.checkBox = (CheckBox) v.findViewById(R.id.selcbox);
            if(holder.checkBox != null) {
                // The 0x80 alpha gives the checkbox a half-transparent white backing so it shows
                // over the image.
                holder.checkBox.setBackgroundColor(0x80FFFFFF);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        int pos = (Integer)cb.getTag();
                        if (source2 != null && cb != null){
                            source2.setSelected(pos, cb.isChecked());
                        }
                    }
                });
            }
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        if (holder.checkBox != null) {
            holder.checkBox.setTag(Integer.valueOf(position));
            holder.checkBox.setVisibility(source2.isSelectionMode() ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(source2.isSelected(position));
            holder.checkBox.setEnabled(source2.isItemEnabled(position));
        }

        if (position >= 0 && position < source2.getCount()) {
            final FileEntry obj = (FileEntry) source2.getItem(position);
            // Unlike the row binder, the title is set here for folders and files alike.
            holder.title.setText(obj.getDisplayName());
            if (obj.isDirectory()) {
                if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                    // Rank 5 entries get the back icon; the last argument asks for a border only
                    // under the dark theme.
                    if (obj.getRank() == 5) {
                        holder.icon.setImageBitmap(ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconBack, false, !AppThemes.lightTheme));
                    } else {
                        holder.icon.setImageBitmap(ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconFolder, false, !AppThemes.lightTheme));
                    }
                }
            } else {
                loadThumbnail(holder.icon, obj, position);
            }
        }
        return v;
    }

    /**
     * Called from a worker task to produce the bitmap for one entry. zElseDefault is a one-element
     * output array: a loader sets its first slot to the light-theme flag when a cached thumbnail
     * was found, and the task then wraps the result in a rounded drawable. The mode 5 loaders
     * leave it false.
     */
    Bitmap loadBitmap(FileEntry obj, boolean[] zElseDefault) {
        Bitmap ret = null;
        if (viewMode == 5) {
            if(AppThemes.lightTheme) {
                ret = addItem(obj);
            } else {
                ret = loadBitmapDefault(obj);
            }
        } else if (wideRatio & viewMode == 3) {
            ret = loadBitmapTwoColumn(obj, zElseDefault);
        } else {
            ret = loadBitmapList(obj, zElseDefault);
        }
        return ret;
    }

    /**
     * Loader for the list modes and the non-wide grid modes; folders get the same icons getView
     * draws.
     */
    Bitmap loadBitmapList(FileEntry obj, boolean[] zElseDefault) {
        Bitmap ret = null;
        if (obj.isDirectory()) {
            if (viewMode > 1) {
                if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                    if (viewMode < 3) {
                        ret = ThumbnailHelper.drawOverlay(ThumbnailHelper.iconFolder, false, AppThemes.lightTheme);
                    } else {
                        ret = ThumbnailHelper.padToSize(ThumbnailHelper.iconFolder,
                                thumbWidth, thumbHeight, false);
                    }
                }
            } else if (viewMode >= 0) {
                if (obj.getRank() == 5) {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconBack);
                } else {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconFolder);
                }
            }
        } else {
            // The cache file name is the MD5 hex of the last-played value followed by the file
            // name. Example: 12345 and "clip.mkv" hash the string "12345clip.mkv", and the file is
            // that hex plus ".tjpg" in the cache directory.
            long datelm = obj.getLastPlayed();
            // Only mode 1 looks for a cached thumbnail; mode 0 always gets a type icon.
            if (viewMode <= 1) {
                final String ext = PrefUtils.getExtension(obj.getPath());
                final String currItem = obj.getPath();
                if (currItem == null) {
                    return null;
                }
                File file = null;
                if (viewMode == 1) {
                    final String md5 = PrefUtils.md5Hex(String.valueOf(datelm) + PrefUtils.getFileName(currItem));
                    file = new File(PrefUtils.getCacheDir() + "/" + md5 + ".tjpg");
                }
                if (viewMode == 1 && file != null && file.exists()) {
                    // A found cached thumbnail is rounded later under the light theme.
                    zElseDefault[0] = AppThemes.lightTheme;

                    ret = ThumbnailHelper.decodeThumbnailWithBorder(file.getAbsolutePath(), ThumbnailHelper.thumbWidth,
                            ThumbnailHelper.thumbHeight, false, !AppThemes.lightTheme);
                } else if (ext.length() == 0) {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconUnknown);
                } else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconVideo);
                } else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconAudio);
                } else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconSubtitle);
                } else {
                    ret = ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconUnknown);
                }

            } else if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                final String currItem = obj.getPath();
                if (currItem == null) {
                    return null;
                }
                final String md5 = PrefUtils.md5Hex(String.valueOf(datelm) + PrefUtils.getFileName(currItem));
                final File file = new File(PrefUtils.getCacheDir() + "/" + md5 + ".tjpg");

                if (file != null && file.exists()) {
                    zElseDefault[0] = AppThemes.lightTheme;
                    // Mode 2 decodes at the shared size with no border flag; mode 3 uses
                    // thumbWidth by thumbHeight and passes the light-theme flag. Both mark paths
                    // using the smb scheme.
                    if (viewMode < 3) {
                        ret = ThumbnailHelper.decodeThumbnailWithBorder(
                                file.getAbsolutePath(),
                                BSPThumbMaker.sharedThumbWidth,
                                BSPThumbMaker.sharedThumbHeight, currItem.startsWith("smb://"), false);
                    } else {
                        ret = ThumbnailHelper.decodeThumbnailWithBorder(
                                file.getAbsolutePath(),
                                thumbWidth,
                                thumbHeight, currItem.startsWith("smb://"), AppThemes.lightTheme);
                    }
                } else {
                    // Each type icon is built once and then shared by later entries of its type,
                    // so its LAN marking follows the first entry that built it.
                    boolean lan = currItem != null && (currItem.startsWith("smb://"));
                    final String ext = PrefUtils.getExtension(obj.getPath());
                    if (ext.length() == 0) {
                        if (defaultIcon == null) {
                            if (viewMode < 3) {
                                defaultIcon = ThumbnailHelper.drawOverlay(ThumbnailHelper.iconUnknown, lan, AppThemes.lightTheme);
                            } else {
                                defaultIcon = ThumbnailHelper.padToSize(ThumbnailHelper.iconUnknown, thumbWidth, thumbHeight, lan);
                            }
                        }
                        ret = defaultIcon;
                    } else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
                        if (videoIcon == null) {
                            if (viewMode < 3) {
                                videoIcon = ThumbnailHelper.drawOverlay(ThumbnailHelper.iconVideo, lan, AppThemes.lightTheme);
                            } else {
                                videoIcon = ThumbnailHelper.padToSize(ThumbnailHelper.iconVideo, thumbWidth, thumbHeight, lan);
                            }
                        }
                        ret = videoIcon;
                    } else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
                        if (audioIcon == null) {
                            if (viewMode < 3) {
                                audioIcon = ThumbnailHelper.drawOverlay(ThumbnailHelper.iconAudio, lan, AppThemes.lightTheme);
                            } else {
                                audioIcon = ThumbnailHelper.padToSize(ThumbnailHelper.iconAudio, thumbWidth, thumbHeight, lan);
                            }
                        }
                        ret = audioIcon;
                    } else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
                        if (subtitleIcon == null) {
                            if (viewMode < 3) {
                                subtitleIcon = ThumbnailHelper.drawOverlay(ThumbnailHelper.iconSubtitle, lan, AppThemes.lightTheme);
                            } else {
                                subtitleIcon = ThumbnailHelper.padToSize(ThumbnailHelper.iconSubtitle, thumbWidth, thumbHeight, lan);
                            }
                        }
                        ret = subtitleIcon;
                    } else {
                        if (defaultIcon == null) {
                            if (viewMode < 3) {
                                defaultIcon = ThumbnailHelper.drawOverlay(ThumbnailHelper.iconUnknown, lan, AppThemes.lightTheme);
                            } else {
                                defaultIcon = ThumbnailHelper.padToSize(ThumbnailHelper.iconUnknown, thumbWidth, thumbHeight, lan);
                            }
                        }
                        ret = defaultIcon;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Loader for the wide mode 3. Folders return null here because getImageView draws them
     * directly. Cached thumbnails are decoded at thumbWidth by thumbHeight, with a border under
     * the dark theme.
     */
    Bitmap loadBitmapTwoColumn(FileEntry obj, boolean[] zElseDefault) {
        Bitmap ret = null;
        if (!obj.isDirectory()) {
            long datelm = obj.getLastPlayed();
            if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                final String currItem = obj.getPath();
                if (currItem == null) {
                    return null;
                }
                boolean lan = currItem != null && (currItem.startsWith("smb://"));
                String md5 = PrefUtils.md5Hex(String.valueOf(datelm) + PrefUtils.getFileName(currItem));
                File file = new File(PrefUtils.getCacheDir() + "/" + md5 + ".tjpg");

                if (file != null && file.exists()) {
                    zElseDefault[0] = AppThemes.lightTheme;
                    ret = ThumbnailHelper.decodeThumbnailWithBorder(
                            file.getAbsolutePath(),
                            thumbWidth,
                            thumbHeight, currItem.startsWith("smb://"), !AppThemes.lightTheme);
                } else {
                    // Under the dark theme the type icons are composed at the shared size; under
                    // the light theme they are framed at thumbWidth by thumbHeight. The same four
                    // icon fields hold either kind, and one instance uses only one.
                    if (!AppThemes.lightTheme) {
                        final String ext = PrefUtils.getExtension(obj.getPath());
                        if (ext.length() == 0) {
                            if (defaultIcon == null) {
                                defaultIcon = ThumbnailHelper.composeIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconUnknown, lan);
                            }
                            ret = defaultIcon;
                        } else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
                            if (videoIcon == null) {
                                videoIcon = ThumbnailHelper.composeIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconVideo, lan);
                            }
                            ret = videoIcon;
                        } else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
                            if (audioIcon == null) {
                                audioIcon = ThumbnailHelper.composeIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconAudio, lan);
                            }
                            ret = audioIcon;
                        } else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
                            if (subtitleIcon == null) {
                                subtitleIcon = ThumbnailHelper.composeIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconSubtitle, lan);
                            }
                            ret = subtitleIcon;
                        } else {
                            if (defaultIcon == null) {
                                defaultIcon = ThumbnailHelper.composeIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconUnknown, lan);
                            }
                            ret = defaultIcon;
                        }
                    } else {
                        final String ext = PrefUtils.getExtension(obj.getPath());
                        if (ext.length() == 0) {
                            if (defaultIcon == null) {
                                defaultIcon = ThumbnailHelper.frameBitmap(ThumbnailHelper.iconUnknown, thumbWidth, thumbHeight, lan);
                            }
                            ret = defaultIcon;
                        } else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
                            if (videoIcon == null) {
                                videoIcon = ThumbnailHelper.frameBitmap(ThumbnailHelper.iconVideo, thumbWidth, thumbHeight, lan);
                            }
                            ret = videoIcon;
                        } else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
                            if (audioIcon == null) {
                                audioIcon = ThumbnailHelper.frameBitmap(ThumbnailHelper.iconAudio, thumbWidth, thumbHeight, lan);
                            }
                            ret = audioIcon;
                        } else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
                            if (subtitleIcon == null) {
                                subtitleIcon = ThumbnailHelper.frameBitmap(ThumbnailHelper.iconSubtitle, thumbWidth, thumbHeight, lan);
                            }
                            ret = subtitleIcon;
                        } else {
                            if (defaultIcon == null) {
                                defaultIcon = ThumbnailHelper.frameBitmap(ThumbnailHelper.iconUnknown, thumbWidth, thumbHeight, lan);
                            }
                            ret = defaultIcon;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Mode 5 loader for the light theme. Unlike the other loaders it requires a shared size above
     * zero, not just nonzero. Because it never sets zElseDefault, its results are never rounded.
     */
    Bitmap addItem(FileEntry item) {
        Bitmap ret = null;
        if (item.isDirectory()) {
            if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                if (item.getRank() == 5) {
                    ret = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconBack, false, !AppThemes.lightTheme);
                } else {
                    ret = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconFolder, false, !AppThemes.lightTheme);
                }
            }
        } else {
            long datelm = item.getLastPlayed();
            if (BSPThumbMaker.sharedThumbWidth > 0 && BSPThumbMaker.sharedThumbHeight > 0) {
                String path = item.getPath();
                if (path == null) {
                    return null;
                }
                boolean lan = path.startsWith("smb://");
                String md5 = PrefUtils.md5Hex(String.valueOf(datelm) + PrefUtils.getFileName(path));
                File file = new File(PrefUtils.getCacheDir() + "/" + md5 + ".tjpg");

                if (file != null && file.exists()) {
                    if (AppThemes.lightTheme) {
                        // When reached from loadBitmap the light theme is on, so the border flag
                        // passed here is false.
                        ret = ThumbnailHelper.decodeThumbnailWithBorder(file.getAbsolutePath(), BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, lan, !AppThemes.lightTheme);
                    } else {
                        ret = ThumbnailHelper.decodeThumbnail(file.getAbsolutePath(), BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, lan);
                    }
                } else {
                    final String ext = PrefUtils.getExtension(item.getPath());
                    if (ext.length() == 0) {
                        if (defaultIcon == null) {
                            defaultIcon = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconUnknown, lan, !AppThemes.lightTheme);
                        }
                        ret = defaultIcon;
                    } else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
                        if (videoIcon == null) {
                            videoIcon = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconVideo, lan, !AppThemes.lightTheme);
                        }
                        ret = videoIcon;
                    } else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
                        if (audioIcon == null) {
                            audioIcon = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconAudio, lan, !AppThemes.lightTheme);
                        }
                        ret = audioIcon;
                    } else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
                        if (subtitleIcon == null) {
                            subtitleIcon = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconSubtitle, lan, !AppThemes.lightTheme);
                        }
                        ret = subtitleIcon;
                    } else {
                        if (defaultIcon == null) {
                            defaultIcon = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconUnknown, lan, !AppThemes.lightTheme);
                        }
                        ret = defaultIcon;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Mode 5 loader for the dark theme: cached thumbnails are decoded plainly at the shared size,
     * and type icons come from composeBorderedIcon.
     */
    Bitmap loadBitmapDefault(FileEntry item) {
        Bitmap ret = null;
        if (item.isDirectory()) {
            if (BSPThumbMaker.sharedThumbWidth != 0 && BSPThumbMaker.sharedThumbHeight != 0) {
                if (item.getRank() == 5) {
                    ret = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconBack, false, !AppThemes.lightTheme);
                } else {
                    ret = ThumbnailHelper.composeIconWithBorder(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconFolder, false, !AppThemes.lightTheme);
                }
            }
        } else {
            long datelm = item.getLastPlayed();
            if (BSPThumbMaker.sharedThumbWidth > 0 && BSPThumbMaker.sharedThumbHeight > 0) {
                String path = item.getPath();
                if (path == null) {
                    return null;
                }
                boolean lan = path.startsWith("smb://");
                String md5 = PrefUtils.md5Hex(String.valueOf(datelm) + PrefUtils.getFileName(path));
                File file = new File(PrefUtils.getCacheDir() + "/" + md5 + ".tjpg");

                if (file != null && file.exists()) {
                    ret = ThumbnailHelper.decodeThumbnail(file.getAbsolutePath(), BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, lan);
                } else {
                    final String ext = PrefUtils.getExtension(item.getPath());
                    if (ext.length() == 0) {
                        if (defaultIcon == null) {
                            defaultIcon = ThumbnailHelper.composeBorderedIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconUnknown, lan);
                        }
                        ret = defaultIcon;
                    } else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
                        if (videoIcon == null) {
                            videoIcon = ThumbnailHelper.composeBorderedIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconVideo, lan);
                        }
                        ret = videoIcon;
                    } else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
                        if (audioIcon == null) {
                            audioIcon = ThumbnailHelper.composeBorderedIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconAudio, lan);
                        }
                        ret = audioIcon;
                    } else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
                        if (subtitleIcon == null) {
                            subtitleIcon = ThumbnailHelper.composeBorderedIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconSubtitle, lan);
                        }
                        ret = subtitleIcon;
                    } else {
                        if (defaultIcon == null) {
                            defaultIcon = ThumbnailHelper.composeBorderedIcon(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, ThumbnailHelper.iconUnknown, lan);
                        }
                        ret = defaultIcon;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The AsyncDrawable must be on the view before the task runs, because the task checks that the
     * view still holds it before loading and before applying.
     */
    void loadThumbnail(ImageView imageView, FileEntry item, int pos) {
        if (cancelPotentialWork(item, imageView)) {
            final ThumbnailTask task = new ThumbnailTask(imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(context.getResources(), loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            // The entry becomes params[0] of loadDrawable.
            task.execute(item);
        }
    }

    /**
     * With animation on, the image fades in from transparent over 200 ms while the placeholder is
     * drawn as the view's background.
     */
    private void setImageWithFade(ImageView imageView, Drawable image) {
        if (animateChanges) {
            final Drawable empty = new ColorDrawable(Color.TRANSPARENT);
            Drawable[] layers = new Drawable[]{
                    empty,
                    image
            };
            TransitionDrawable drawable = new TransitionDrawable(layers);
            imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
            imageView.setImageDrawable(drawable);
            drawable.startTransition(200);
        } else {
            imageView.setImageDrawable(image);
        }
    }

    /**
     * Returns true when the caller should start a new task. If the view's current task has the
     * same item object, it is left running and false is returned; any other task is cancelled.
     */
    public static boolean cancelPotentialWork(FileEntry item, ImageView imageView) {
        final ThumbnailTask task = getBitmapWorkerTask(imageView);

        if (task != null) {
            if (task.item == item) {
                return false;
            } else {
                task.cancel(true);
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable, or when the task
     * has been collected.
     */
    private static ThumbnailTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Placeholder drawable that also records which task owns the view; the weak reference means
     * the drawable does not keep the task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap thumb,
                             ThumbnailTask task) {
            super(res, thumb);
            taskRef = new WeakReference<ThumbnailTask>(task);
        }

        public ThumbnailTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Loads one entry's thumbnail and holds its view weakly, so a recycled or discarded view is
     * not kept alive while loading.
     */
    private class ThumbnailTask extends BitmapWorkerTask {
        private final WeakReference<ImageView> imageViewRef;
        private FileEntry item;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadDrawable(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyDrawable((Drawable)result);
        }

        @Override
        protected void onCancelled(Object result) {
            releaseWaiters((Drawable)result);
        }

        public ThumbnailTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        /**
         * Waits while paused, loads the bitmap through loadBitmap, and wraps it in a drawable.
         */
        protected Drawable loadDrawable(Object... params) {
            // block while loading is paused, unless this task was cancelled
            synchronized (lock) {
                // Cancelling a task makes it leave this loop only after a notify of lock, which
                // releaseWaiters sends. An interrupt is ignored and the loop checks again.
                while (paused && !isCancelled()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            boolean bitmapElseDefault[] = {false};
            Bitmap loadedBitmap = null;
            // Loading is skipped when the task was cancelled, when the view now belongs to another
            // task or has been collected, or after release.
            if (!isCancelled() && getAttachedImageView() != null && !released) {
                loadedBitmap = loadBitmap((FileEntry)params[0], bitmapElseDefault);
            }

            Drawable drawable = null;
            if (loadedBitmap != null && !released) {
                // Cached light-theme thumbnails are rounded; everything else gets a plain
                // BitmapDrawable, or ThumbDrawable below Honeycomb.
                if(bitmapElseDefault[0]) {
                    drawable = ThumbnailHelper.createRoundedDrawable(loadedBitmap);
                } else {
                    if (PrefUtils.isHoneycombOrNewer()) {
                        drawable = new BitmapDrawable(resources, loadedBitmap);
                    } else {
                        drawable = new ThumbDrawable(resources, loadedBitmap);
                    }
                }
            } else if(released && loadedBitmap != null) {
                loadedBitmap.recycle();
            }
            return drawable;
        }

        /**
         * A result is applied only if the task was not cancelled, the adapter was not released and
         * the view still holds this task.
         */
        protected void applyDrawable(Drawable drawable) {
            if (isCancelled() || released) {
                drawable = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (drawable != null && imageView != null) {
                setImageWithFade(imageView, drawable);
            }
        }

        /**
         * Wakes every task waiting on lock: the cancelled one leaves its loop, and the others
         * check paused again and go back to waiting if it is still set.
         */
        protected void releaseWaiters(Drawable result) {
            super.onCancelled(result);
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Returns the view only while its drawable still points to this task; after the view is
         * rebound to another entry, or collected, it returns null.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            final ThumbnailTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask) return imageView;
            
            return null;
        }
    }
    
}
