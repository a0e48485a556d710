/*
 * Backs the grid of files saved in the InstaDownload folder on external storage. Each entry is a
 * bare file name, and getView joins it onto that folder to build a path and decodes a thumbnail.
 * Pictures are read from disk, and every other file goes through the video thumbnailer. The list
 * is held by reference, so changes made by its owner show once the adapter is told the data
 * changed.
 */
package el7r.instadownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvitro.InstaDownload.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One cell a file of InstaDownload, showing its thumbnail.
 */
public class DownloadsLVAdapter extends BaseAdapter {

    Context context;

    /**
     * Bare names, not paths; a name's position in this list is also its item id.
     */
    ArrayList<String> filesList;

    public DownloadsLVAdapter(Context context, ArrayList<String> filesList) {
        this.context = context;
        this.filesList = filesList;
    }

    @Override
    public int getCount() {
        return filesList.size();
    }

    @Override
    public Object getItem(int position) {
        return filesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; the layout's root must be an ImageView or this cast
        // fails.
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.downloads_item, parent, false));

        String name = filesList.get(position);
        String path = Environment.getExternalStorageDirectory()
                + File.separator + "InstaDownload" + File.separator + name;

        Bitmap thumb;
        // Any name with ".jpg" anywhere in it is decoded as a picture; every other name is treated
        // as a video.
        if (name.contains(".jpg")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 keeps every fourth pixel each way, so a 1080x1080 photo decodes
            // as 270x270, a sixteenth of the memory.
            options.inSampleSize = 4;
            thumb = BitmapFactory.decodeFile(path, options);
        } else {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        // A null thumbnail clears a reused cell, so the layout's placeholder background shows.
        imageView.setImageBitmap(thumb);
        return imageView;
    }
}
