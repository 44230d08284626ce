/*
 * Builds a plain Dialog from the file_prop layout showing a file's name, parent folder, size, play
 * length and a thumbnail. createDialogWithSizes packs raw values into a FileEntry and hands it to
 * createDialog, which fills each view in turn. The thumbnail is a cached .tjpg whose name is
 * derived from the size value and file name; when that file is absent, a generic icon is picked
 * from the extension.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.text.DecimalFormat;

public class FilePropertiesDialog {
	Context context;

	public FilePropertiesDialog(Context _context) {
		context = _context;
	}

	/**
	 * The FileEntry built here starts with 0L in the size-related slot, and fileSize is set
	 * afterwards; the size branch below reads getLastPlayed(), so this value is what gets shown as
	 * the size.
	 */
	public Dialog createDialogWithSizes(String itemPath, long fileSize,long duration) {
		FileEntry fi = new FileEntry(itemPath, false, 0L, 0);
		fi.setLastPlayed(fileSize);
		fi.setDuration(duration);
		return createDialog(itemPath, fi);
	}

	/**
	 * fileInfo must not be null, because getPath(), getLastPlayed() and
	 * getDuration() are called on it without a check.
	 */
	public Dialog createDialog(String itemPath, FileEntry fileInfo){
		Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.file_prop);
		dialog.setTitle("File properties");
		String filenameExt = PrefUtils.getExtension(fileInfo.getPath());
		// The cache name is PrefUtils.md5Hex of the size value followed by the bare file name, so
		// a file with the same name but a different size looks for a different thumbnail.
		String thumb_file = PrefUtils.md5Hex((fileInfo.getLastPlayed())+""+PrefUtils.getFileName(itemPath)) ;
		ImageView fpropth= (ImageView)dialog.findViewById(R.id.fpropth);

		final TextView fpropname = (TextView)dialog.findViewById(R.id.fpropname);
		fpropname.setText(context.getString(R.string.file_name)+": "+PrefUtils.getFileName(itemPath));

		final TextView fppath = (TextView)dialog.findViewById(R.id.fppath);
		String fpparent= PrefUtils.getParentPath(itemPath);
		if (fpparent.startsWith("smb://")) fpparent="smb://"+PrefUtils.getHostPart(fpparent);
		fppath.setText(context.getString(R.string.folder_name)+": "+fpparent);

		// Formats with at most two decimals and no trailing zeros; for example, 1536 bytes gives
		// 1536/1024.0 = 1.5, shown as "1.5KiB (1536 bytes)".
		DecimalFormat df = new DecimalFormat("###.##");
		// "/" stays when the size value is zero or negative.
		String scs="/";
		if(fileInfo.getLastPlayed() > 0){
			if (fileInfo.getLastPlayed() < 1024){
				// The value goes through Float.toString, so 500 bytes reads "500.0 bytes".
				scs = Float.toString(fileInfo.getLastPlayed())+" bytes";
			}else if (fileInfo.getLastPlayed() >= 1024 && fileInfo.getLastPlayed() < 1024*1024){
				scs = df.format(fileInfo.getLastPlayed()/1024.0) + "KiB ("+fileInfo.getLastPlayed()+" bytes)";
			}else {
				// At 1 MiB and up, 3145728 bytes gives 3145728/1024/1024 = 3, shown as "3MiB
				// (3145728 bytes)".
				scs = df.format(fileInfo.getLastPlayed()/1024.0/1024.0) + "MiB ("+fileInfo.getLastPlayed()+" bytes)";
			}
		}
		final TextView fpsize=(TextView)dialog.findViewById(R.id.fpsize);
		fpsize.setText(context.getString(R.string.size)+": " + scs);

		final TextView fpmlen=(TextView)dialog.findViewById(R.id.fpmlen);
		// "/" is shown unless the duration is positive.
		String scdr="/";
		if (fileInfo.getDuration() > 0) {
			scdr = PrefUtils.formatHms(fileInfo.getDuration());
		}
		fpmlen.setText(context.getString(R.string.length)+": " + scdr);


		File thumb = new File(PrefUtils.getCacheDir() + "/" + thumb_file + ".tjpg");
		if (thumb != null && thumb.exists()) {
			// The cached image is decoded at twice the standard thumbnail width and height.
			Bitmap tb = ThumbnailHelper.decodeThumbnailWithBorder(
					thumb.getAbsolutePath(),
					ThumbnailHelper.thumbWidth * 2,
					ThumbnailHelper.thumbHeight * 2,
					false,
					false
			);
			fpropth.setImageBitmap(tb);
		} else {
			// no cached thumbnail: pick a generic icon by file extension
			String ext = filenameExt;
			// A name without an extension gets the unknown icon.
			if (ext.length() == 0) {
				fpropth
						.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconUnknown));
			} else if (",asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,".contains("," + ext + ",")) {
				fpropth
						.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconVideo));
			} else if (",mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,".contains("," + ext + ",")) {
				fpropth
						.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconAudio));
			} else if (",srt,sub,ass,ssa,sub,txt,".contains("," + ext + ",")) {
				fpropth
						.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconSubtitle));
			} else {
				fpropth
						.setImageBitmap(ThumbnailHelper.fitToThumbSize(ThumbnailHelper.iconUnknown));
			}
		}

		return dialog;
	}
}
