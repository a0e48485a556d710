package el7r.instadownload;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.format.Formatter;

import com.elvitro.InstaDownload.R;

/**
 * A download's progress: percent on a 0-100 bar and the file's size.
 */
public class El7rProgressDialog extends ProgressDialog {

    public El7rProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setTitle(R.string.downloading);
        // A message set before show() keeps the message line, so setSize can fill it later.
        setMessage(context.getString(R.string.size, "…"));
    }

    /**
     * @param size the file's length in bytes
     */
    public void setSize(int size) {
        setMessage(getContext().getString(R.string.size, Formatter.formatFileSize(getContext(), size)));
    }
}
