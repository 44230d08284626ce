/*
 * Builds list thumbnails and icon tiles as bitmaps from static helpers. loadIcons decodes the
 * built-in icons once and sets the icon size and widthDelta, then recalcThumbSize derives
 * thumbWidth and thumbHeight from the BSPThumbMaker.sharedThumbWidth to sharedThumbHeight ratio.
 * The decode methods load an image file, scale it, recycle the source, then may stamp a LAN badge
 * and a gray border. The compose, pad and frame methods centre a small icon on a canvas of the
 * target size. Any call that draws the LAN badge reads iconLan, so loadIcons must run first.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nortalix.bspandroidl.free.R;

public class ThumbnailHelper
{
	/**
	 * All are null until loadIcons runs, and then they are shared by every caller.
	 */
	public static Bitmap iconVideo;
    public static Bitmap iconAudio;
    public static Bitmap iconFolder;
    public static Bitmap iconSubtitle;
    public static Bitmap iconUnknown;    
    public static Bitmap iconBack;
    public static Bitmap iconLan;  
    
    static int pendingWidth;
    /**
     * Extra width added to iconWidth to give the thumb width; loadIcons sets it to the icon width,
     * doubling it.
     */
    static int widthDelta;
    static int iconWidth;
    static int iconHeight;
    
    /**
     * These stay 0 until recalcThumbSize runs; createBlankThumb and fitToThumbSize test for that.
     */
    static int thumbWidth;
    static int thumbHeight;
    
    /**
     * Thumb width is the icon width plus widthDelta, and height follows the BSPThumbMaker.sharedThumbWidth
     * : sharedThumbHeight ratio. Example: 160 / 90 gives k = 1.78, so iconWidth 48 with delta 48 yields 96
     * x 53.
     */
    public static void recalcThumbSize()
    {    	
    	// Integer fields are cast before dividing so the ratio keeps its fraction; a zero
    	// sharedThumbHeight gives Infinity here, and thumbHeight then truncates to 0.
    	double k = (double)BSPThumbMaker.sharedThumbWidth / BSPThumbMaker.sharedThumbHeight;    	    	    	
    	thumbWidth = iconWidth + widthDelta;
    	thumbHeight = (int)(thumbWidth / k);    	
    	// A negative widthDelta can make the thumb narrower than the icon. Example: a 48x48 icon
    	// with delta -10 gives 38, so the size resets to 48x48 and the delta to 0.
    	if (thumbWidth < iconWidth)
    	{
    		thumbWidth = iconWidth;
    		thumbHeight = iconHeight;
    		widthDelta = 0;
    	}    	
    }
	
	public static void loadIcons(Context ctx)
	{
		// A non-null iconVideo marks the icons as loaded, so later calls neither decode again nor
		// recompute sizes.
		if(iconVideo != null) return;    	
    	Resources resources = ctx.getResources();
    	iconVideo = BitmapFactory.decodeResource(resources, R.drawable.ic_video);    	
    	iconAudio = BitmapFactory.decodeResource(resources, R.drawable.ic_audio);        
        iconFolder = BitmapFactory.decodeResource(resources, R.drawable.ic_folder);
        iconSubtitle = BitmapFactory.decodeResource(resources, R.drawable.ic_subtitle);
        iconUnknown = BitmapFactory.decodeResource(resources, R.drawable.ic_unknown);
        iconBack = BitmapFactory.decodeResource(resources, R.drawable.ic_back);
        iconLan = BitmapFactory.decodeResource(resources, R.drawable.ic_lan);
        
        // Both sizes come from the video icon alone.
        iconWidth = iconVideo.getWidth();
        iconHeight = iconVideo.getHeight();
        
        widthDelta = iconVideo.getWidth();
        
        recalcThumbSize(); //из-за widthDelta!
	}
	
	public static Bitmap decodeThumbnailWithBorder(final String filePath, final int width, final int height,
			boolean showLanicon, boolean alwaysborder)
	{
		Bitmap src = BitmapFactory.decodeFile(filePath);
					
		// A failed decode or a non-positive target gives a blank RGB_565 bitmap of the target
		// size, or 100x100 when the target is not positive.
		if(src != null && src.getWidth() > 0 && src.getHeight() > 0 && width > 0 && height > 0)
		{
			int bw = src.getWidth();
			int bh = src.getHeight();
			// Fits the image inside width x height and keeps its ratio. 640x360 into 96x96:
			// k=1.78, 96x53. 360x640: dsth 170 > 96, so 54x96.
			float k = (float)bw / (float)bh;        	                 
	        int dstw = width;
	        int dsth = (int)(dstw / k);
	        
	        if(dsth > height)
	        {
	        	dsth = height;
	        	dstw = (int)(dsth * k);
	        }
	        
	        Bitmap rb;
	        
	        // copy yields a mutable bitmap, which the Canvas below needs, and it lets the source
	        // be recycled.
	        if(bw == dstw && bh == dsth) //no need to scale
	        {
	        	rb = src.copy(src.getConfig(), true);        		        	
	        }
	        else
	        	rb = Bitmap.createScaledBitmap(src, dstw, dsth, true);
	        
	        // Recycles src only when a new bitmap was produced, so the returned one is never
	        // freed.
	        if(src != rb)
	    		src.recycle();
	        
	        
	        // With transparent thumbs and no badge, nothing is drawn, even when alwaysborder is
	        // set.
	        if(showLanicon || !AppThemes.transparentThumbs)
	        {
		        Canvas canvas = new Canvas(rb);
		        
		        if(showLanicon)
		        {				        
		        // The badge sits at the bottom right; a badge bigger than the thumb gets negative
		        // coordinates and is clipped.
		        int posx = dstw - iconLan.getWidth();
		        int posy = dsth - iconLan.getHeight();		        			
		        canvas.drawBitmap(iconLan, posx, posy, null);			        
		        }
		        
		        if(alwaysborder)
		        {
		          // The rect ends at size minus 1 so the one-pixel stroke stays inside the bitmap.
		          RectF rect = new RectF(0,0, dstw - 1, dsth - 1);
		          Paint paint = new Paint();
		          paint.setColor(Color.GRAY);
		          paint.setStyle(Style.STROKE);		          
		          canvas.drawRect(rect, paint);
		        }
	        }
	        
	        return rb;
		}
		else
		{
			int w = 100;
			int h = 100;
			
			if(width > 0 && height > 0)
			{
				w = width;
				h = height;
			}
			
			return Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
	}
	
	 //returns new scaled bitmap
	 public static Bitmap decodeThumbnail(final String filePath, final int width, final int height, boolean showLanicon)
	 {
		 // Unlike decodeThumbnailWithBorder, this stretches to exactly width x height without
		 // keeping the ratio. Whenever the canvas branch runs, the border is drawn.
		 Bitmap src = BitmapFactory.decodeFile(filePath);
		 			
		if(src != null && src.getWidth() > 0 && src.getHeight() > 0 && width > 0 && height > 0)
		{
			int bw = src.getWidth();
			int bh = src.getHeight();		            	                 
	        int dstw = width;
	        int dsth = height;	        	        
	        Bitmap rb;	        	        
	        if(bw == dstw && bh == dsth) //no need to scale
	        {
	        	rb = src.copy(src.getConfig(), true);        		        	
	        }
	        else
	        	rb = Bitmap.createScaledBitmap(src, dstw, dsth, true);	        
	        if(src != rb)
	    		src.recycle();	        	        
	        	        
	        if(showLanicon || !AppThemes.transparentThumbs)
	        {
		        Canvas canvas = new Canvas(rb);
		        if(showLanicon)
		        {				        
		        int posx = dstw - iconLan.getWidth();
		        int posy = dsth - iconLan.getHeight();		        			
		        canvas.drawBitmap(iconLan, posx, posy, null);			        
		        }	        
	        
		        RectF rect = new RectF(0,0, dstw -1, dsth -1);
		        Paint paint = new Paint();
		        paint.setColor(Color.GRAY);
		        paint.setStyle(Style.STROKE);		        
		        canvas.drawRect(rect, paint);
	        }
	        
	        return rb;						
		}		
		else
		{
			int w = 100;
			int h = 100;			
			if(width > 0 && height > 0)
			{
				w = width;
				h = height;
			}			
			return Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}		
	 }
	 
	//For roundrect drawable
	 static class RoundedBitmapDrawable extends Drawable
	 {
		    private final Paint paint;
		    private final BitmapShader shader;
		    private final RectF bounds = new RectF();
		    private final float cornerRadius;
		    private final int inset;
		    
		    RoundedBitmapDrawable(Bitmap bitmap, float cornerRadius, int inset) {
		    	this.cornerRadius = cornerRadius;	        
		        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);	        		       
		        paint = new Paint();
		        paint.setAntiAlias(true);
		        paint.setShader(shader);
		        this.inset = inset;
		    }	   
		    
		    @Override
		    protected void onBoundsChange(Rect bounds) {
		        super.onBoundsChange(bounds);
		        // Only width and height are used, so the rect sits at the origin: bounds of 100x60
		        // with inset 2 give (2,2)-(98,58).
		        this.bounds.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
		    }
	        	    
		    @Override
		    public void draw(Canvas canvas) {
		        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		    }	   
		    @Override
		    public int getOpacity() {
		        // Always translucent, since the rounded corners leave transparent pixels.
		        return PixelFormat.TRANSLUCENT;
		    }	   
		    @Override
		    public void setAlpha(int alpha) {
		    	paint.setAlpha(alpha);
		    }	   
		    @Override
		    public void setColorFilter(ColorFilter cf) {
		        paint.setColorFilter(cf);
		    }
	  }
	 
	    //Create a single thumb
	    public static RoundedBitmapDrawable createRoundedDrawable(Bitmap src)
	    {	                   
	        // 6 dp rounded to pixels, e.g. density 2.0 gives 12; the inset works out to 0.
	        final int radius = (int)(6 * AppThemes.density + 0.5f);
	        final int inset = (int)(0 * AppThemes.density + 0.5f);
	        return new RoundedBitmapDrawable(src, radius, inset);
	    }	    
	    
	    public static Bitmap composeIcon(int w, int h, Bitmap src, boolean lanIcon)
	    {            
	        // Non-positive sizes fall back to 32 px; the LAN badge uses the raw w and h.
	        Bitmap newbmp = Bitmap.createBitmap(w > 0 ? w : 32, h > 0 ? h : 32, Config.ARGB_8888);
	        Canvas canvas = new Canvas(newbmp);
	        int color = Color.BLACK;
	        if(AppThemes.transparentThumbs) color = Color.TRANSPARENT;
	        canvas.drawColor(color);

	        // Centres src on the new bitmap: w=96, h=54 and a 48x48 src give an offset of (24,3).
	        canvas.drawBitmap(src, (int)(newbmp.getWidth() / 2) - src.getWidth() / 2, (int)(newbmp.getHeight() / 2) - src.getHeight() / 2, null);	 
	        
	        if(lanIcon)
	        canvas.drawBitmap(iconLan, w - iconLan.getWidth(), h - iconLan.getHeight(), null);
	        
	        return newbmp;
	    }
	    
	    public static Bitmap composeIconWithBorder(int w, int h, Bitmap src, boolean lanIcon, boolean alwaysborder)
	    {            
	        Bitmap newbmp = Bitmap.createBitmap(w > 0 ? w : 32, h > 0 ? h : 32, Config.ARGB_8888);
	        Canvas canvas = new Canvas(newbmp);
	        canvas.drawColor(Color.BLACK);
	        // Centring uses sharedThumbWidth and sharedThumbHeight rather than w and h, so src is
	        // centred only when those match.
	        canvas.drawBitmap(src, (int)(BSPThumbMaker.sharedThumbWidth / 2) - src.getWidth() / 2, (int)(BSPThumbMaker.sharedThumbHeight / 2) - src.getHeight() / 2, null);	 
	        
	        if(lanIcon)
	        canvas.drawBitmap(iconLan, w - iconLan.getWidth(), h - iconLan.getHeight(), null);
	        
	        if(alwaysborder)
	        {	
	        	// Corner radius of 5 px, the same used by the other rounded borders here.
	        	final float RX = 5;
	        	final float RY = 5;
	        final RectF rect = new RectF(0, 0, w - 1, h - 1);	
	        final Paint paint = new Paint();
	        paint.setColor(Color.GRAY);
	        paint.setStyle(Style.STROKE);	        	
	        canvas.drawRoundRect(rect, RX, RY, paint);
	        }
	        
	        return newbmp;
	    }
	    
	    /**
	     * Like composeIconWithBorder, but its border always has square corners.
	     */
	    public static Bitmap composeBorderedIcon(int w, int h, Bitmap src, boolean lanIcon)
	    {            
	        Bitmap newbmp = Bitmap.createBitmap(w > 0 ? w : 32, h > 0 ? h : 32, Config.ARGB_8888);
	        Canvas canvas = new Canvas(newbmp);
	        canvas.drawColor(Color.BLACK);
	        canvas.drawBitmap(src, (int)(BSPThumbMaker.sharedThumbWidth / 2) - src.getWidth() / 2, (int)(BSPThumbMaker.sharedThumbHeight / 2) - src.getHeight() / 2, null);	 
	        
	        if(lanIcon)
	        canvas.drawBitmap(iconLan, w - iconLan.getWidth(), h - iconLan.getHeight(), null);	        
	        
	        RectF rect = new RectF(0, 0, w - 1, h - 1);	
	        Paint paint = new Paint();
	        paint.setColor(Color.GRAY);
	        paint.setStyle(Style.STROKE);	        	
	        canvas.drawRect(rect, paint);
	        
	        return newbmp;
	    }
	    
	    public static Bitmap createBlankThumb()
	    {
	    	// Before recalcThumbSize has run, this returns a plain 64x64 bitmap with no border.
	    	if(thumbWidth == 0 || thumbHeight == 0) return Bitmap.createBitmap(64, 64, Config.ARGB_8888);
	    	
	        Bitmap newbmp = Bitmap.createBitmap(thumbWidth, thumbHeight, Config.ARGB_8888);
	        Canvas canvas = new Canvas(newbmp);
	        canvas.drawColor(Color.TRANSPARENT);	        
	        RectF rect = new RectF(0, 0, thumbWidth - 1, thumbHeight - 1);	
	        final float RX = 5;
        	final float RY = 5;
	        Paint paint = new Paint();
	        paint.setColor(Color.GRAY);
	        paint.setStyle(Style.STROKE);
	        canvas.drawRoundRect(rect, RX, RY, paint);
	        
	        return newbmp;
	    }
	    
	    
	    //Draw image and state
	    public static Bitmap drawOverlay(Bitmap src, boolean showLanicon, boolean showBorder)
	    {
	        // With no known sharedThumbWidth x sharedThumbHeight size there is nothing to pad to, so src is
	        // returned unchanged.
	        if(BSPThumbMaker.sharedThumbWidth == 0 || BSPThumbMaker.sharedThumbHeight == 0) return src;
	        
	        // Only a bitmap smaller than the shared thumb in both dimensions is padded; one that
	        // reaches the size in either dimension is returned as is.
	        if(BSPThumbMaker.sharedThumbWidth > src.getWidth() && BSPThumbMaker.sharedThumbHeight > src.getHeight()) //its fixed png icon
	        {
	        
	        Bitmap newbmp = Bitmap.createBitmap(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, Config.ARGB_8888);
	        Canvas canvas = new Canvas(newbmp);
	        canvas.drawColor(Color.TRANSPARENT);
	        canvas.drawBitmap(src, (int)(BSPThumbMaker.sharedThumbWidth / 2) - src.getWidth() / 2, (int)(BSPThumbMaker.sharedThumbHeight / 2) - src.getHeight() / 2, null);	        	    	
	        
		    Paint paint = new Paint();
		    
	        if(showBorder)
	        {              	
	        final RectF rect = new RectF(0, 0, BSPThumbMaker.sharedThumbWidth - 1, BSPThumbMaker.sharedThumbHeight - 1);
	        final float RX = 5;
	        final float RY = 5;	     	               	
	        paint.setColor(Color.GRAY);
	        paint.setStyle(Style.STROKE);
	        canvas.drawRoundRect(rect, RX, RY, paint);
	        }
	        
	        if(showLanicon)
	        {
	        	int posx = BSPThumbMaker.sharedThumbWidth - iconLan.getWidth();
	        	int posy = BSPThumbMaker.sharedThumbHeight - iconLan.getHeight();
	        	
	        	canvas.drawBitmap(iconLan, posx, posy, null);
	        }
	        
	        return newbmp;
	        }
	        else
	        	return src;
	    }
	    
	    //Draw state
	    public static Bitmap createEmptyThumb(boolean showBorder)
	    {
	    	// With no known shared size, the result is a bare 64x64 bitmap whatever showBorder is.
	    	if(BSPThumbMaker.sharedThumbWidth == 0 || BSPThumbMaker.sharedThumbHeight == 0)
	    		return Bitmap.createBitmap(64, 64, Config.ARGB_8888);
	    	else
		    {
		        Bitmap newbmp = Bitmap.createBitmap(BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, Config.ARGB_8888);
		        Canvas canvas = new Canvas(newbmp);
		        canvas.drawColor(Color.TRANSPARENT);
		        if(showBorder)
		        {
			        RectF rect = new RectF(0, 0, BSPThumbMaker.sharedThumbWidth - 1, BSPThumbMaker.sharedThumbHeight - 1);	
			        final float RX = 5;
		        	final float RY = 5;
			        Paint paint = new Paint();
			        paint.setColor(Color.GRAY);
			        paint.setStyle(Style.STROKE);
			        canvas.drawRoundRect(rect, RX, RY, paint);
		        }
		        
		        return newbmp;
		    }
	    }
	    
	    //Draw image centered with border
	    public static Bitmap padToSize(Bitmap src, int w, int h, boolean showLanicon)
	    {
	    	 // Result is w x h, with the LAN badge in its bottom right corner.
	    	 if(w == 0 || h == 0) return src;
	    	 	    	 
	    	 // Padding, the rounded border and the badge are all applied only in this branch;
	    	 // larger bitmaps come back unchanged.
	    	 if(w > src.getWidth() && h > src.getHeight()) //its fixed png icon
		     {
		        Bitmap newbmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		        Canvas canvas = new Canvas(newbmp);
		        canvas.drawColor(Color.TRANSPARENT);
		        canvas.drawBitmap(src, (int)(w / 2) - src.getWidth() / 2, (int)(h / 2) - src.getHeight() / 2, null);	        
	        	        
		        RectF rect = new RectF(0, 0, w - 1, h - 1);	
		        final float RX = 5;
		    	final float RY = 5;
		        Paint paint = new Paint();
		        paint.setColor(Color.GRAY);
		        paint.setStyle(Style.STROKE);
		        canvas.drawRoundRect(rect, RX, RY, paint);
	  
		        if(showLanicon)
		        canvas.drawBitmap(iconLan, w - iconLan.getWidth(), h - iconLan.getHeight(), null);            
		        
		        return newbmp;
		     }
		     else
		    	 return src;       
	    }
	    
	  //with border
	    public static Bitmap createBorderedBlank(int width, int height)
	    {
	    	// A zero size gives a bare 64x64 bitmap; any other size gets a rounded gray outline.
	    	if(width == 0 || height == 0) return Bitmap.createBitmap(64, 64, Config.ARGB_8888);
	    	
	        Bitmap newbmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
	        Canvas canvas = new Canvas(newbmp);
	        canvas.drawColor(Color.TRANSPARENT);	        
	        RectF rect = new RectF(0, 0, width - 1, height - 1);	
	        final float RX = 5;
	        final float RY = 5;
	        Paint paint = new Paint();
	        paint.setColor(Color.GRAY);
	        paint.setStyle(Style.STROKE);	        
	        canvas.drawRoundRect(rect, RX, RY, paint);	        
	        
	        return newbmp;
	    }
	    
	    public static Bitmap frameBitmap(Bitmap src, int w, int h, boolean showLanicon)
	    {	    	    	 
	    	 if(w == 0 || h == 0) return src;
	    	 	    	 
	    	 // The fill is drawn first, then the dark outline over the same rect, then the image
	    	 // on top, so the image covers the middle of both.
	    	 if(w > src.getWidth( ) && h > src.getHeight()) //its fixed png icon
		     {
		        Bitmap newbmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		        Canvas canvas = new Canvas(newbmp);
		        canvas.drawColor(Color.TRANSPARENT);
		        
		        RectF rect = new RectF(0, 0, w - 1, h - 1);	
		        Paint paint = new Paint();
		        paint.setColor(Color.LTGRAY);
		        paint.setStyle(Style.FILL);
		        paint.setStrokeWidth(4);		         		       
		        final float RX = 5;
			    final float RY = 5;
		        canvas.drawRoundRect(rect, RX, RY, paint);
		        paint.setColor(Color.DKGRAY);
		        paint.setStyle(Style.STROKE);
		        paint.setStrokeWidth(2);	
		        canvas.drawRoundRect(rect, RX, RY, paint);
		        
		        //draw bitmap
		        canvas.drawBitmap(src, (int)(w / 2) - src.getWidth() / 2, (int)(h / 2) - src.getHeight() / 2, null);	        
	  
		        if(showLanicon)
		        canvas.drawBitmap(iconLan, w - iconLan.getWidth(), h - iconLan.getHeight(), null);
		        
		        return newbmp;
		     }
		     else
		    	 return src;        
	    }
	    
	    //Based on thumbWidth
	    public static Bitmap fitToThumbSize(Bitmap src)
	    {
	    	 // Uses the sizes from recalcThumbSize; while they are unset, src is returned
	    	 // untouched.
	    	 if(thumbWidth <= 0 || thumbHeight <= 0) return src;
	    	 	    	 
	    	 if(thumbWidth > src.getWidth( ) && thumbHeight > src.getHeight()) //its fixed png icon
		     {
		        Bitmap newbmp = Bitmap.createBitmap(thumbWidth, thumbHeight, Config.ARGB_8888);
		        Canvas canvas = new Canvas(newbmp);
		        canvas.drawColor(Color.TRANSPARENT);
		        canvas.drawBitmap(src, (int)(thumbWidth / 2) - src.getWidth() / 2, (int)(thumbHeight / 2) - src.getHeight() / 2, null);	   
	        	        
		        RectF rect = new RectF(0, 0, thumbWidth - 1, thumbHeight - 1);
		        final float RX = 5;
		        final float RY = 5;
		        Paint paint = new Paint();
		        paint.setColor(Color.GRAY);
		        paint.setStyle(Style.STROKE);
		        canvas.drawRoundRect(rect, RX, RY, paint);
	  	        
		        return newbmp;
		     }		  
		     else
		    	 return src;
	    }
}
