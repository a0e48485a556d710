/*
 * Screen where the user pastes a post link and downloads the picture or video behind it into an
 * InstaDownload folder on external storage. The download button first requests an interstitial ad.
 * It then either cuts a post link out of the text and passes it to downloadSomething, or loads the
 * text in an off-screen WebView and catches the first page that is a post URL. downloadSomething
 * fetches that page on a worker thread and finds the first .mp4 and .jpg URLs in its HTML, then
 * lets the user pick one in a dialog. DownloadFile streams the chosen URL to disk while the shared
 * static progress dialog shows a percentage, then offers to open the file.
 */
package el7r.instadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elvitro.InstaDownload.R;

import el7r.instadownload.lazylist.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadFragment extends Fragment {

    /**
     * Root inflated in onCreateView; onActivityCreated looks up every widget through it, so it
     * must already be set there.
     */
    View view;

    /**
     * Static, so every DownloadFile task drives the one dialog made in onActivityCreated; a newer
     * fragment instance replaces it for all of them.
     */
    static El7rProgressDialog mProgressDialog;

    private InterstitialAd interstitial;

    /**
     * Built when the fragment is constructed on the main thread, so everything posted to it runs
     * on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Cached in onActivityCreated; onPostExecute uses it for the failure toast and the view action
     * uses it to start the viewer.
     */
    Activity activity;



    /**
     * Shows a spinner while the page at url is fetched and scanned on a new thread, then posts all
     * dialog work back through handler. When neither a picture nor a video URL is found, the
     * spinner just closes and nothing else is shown. One ImageLoader serves both thumbnails.
     */
    private void downloadSomething(final String url) {

        final ProgressDialog progressdialog = new ProgressDialog(getActivity());

        progressdialog.setMessage(getActivity().getString(R.string.generating_download_links));
        progressdialog.show();

        final ImageLoader imageLoader = new ImageLoader(getActivity());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String html = el7rHTTP.sendGet(url);

                // Assigned exactly once in each branch below, so both can be final and the posted
                // Runnable can capture them.
                final String videoUrl;
                final String pictureUrl;


                // One URL: the match runs from "http" to ".mp4" without crossing a quote or
                // white space, so other URLs on the same line stay out. Only the first is used.
                Pattern videoFinder = Pattern
                        .compile("http[^\"'\\s]*[.]mp4");

                Matcher videoMatcher = videoFinder.matcher(html);

                if (videoMatcher.find()) {
                    videoUrl = videoMatcher.group();
                } else {
                    videoUrl = null;
                }

                // Same rule for ".jpg": the first jpg URL wins.
                Pattern pictureFinder = Pattern
                        .compile("http[^\"'\\s]*[.]jpg");

                Matcher pictureMatcher = pictureFinder.matcher(html);

                if (pictureMatcher.find()) {
                    pictureUrl = pictureMatcher.group();
                } else {
                    pictureUrl = null;
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {


                        // The select dialog opens only if at least one URL was found, and each of
                        // its two sections is made visible only for a URL that exists.
                        if (pictureUrl != null || videoUrl != null) {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View selectView = inflater.inflate(R.layout.dialog_download_select, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setView(selectView);
                            final AlertDialog alertdialog = builder.create();
                            alertdialog.show();

                            if (pictureUrl != null) {

                                selectView.findViewById(R.id.dld_select_img_container).setVisibility(View.VISIBLE);

                                ImageView pictureThumb = (ImageView) selectView.findViewById(R.id.dld_dialog_select_image_thumb);
                                imageLoader.DisplayImage(pictureUrl, pictureThumb);

                                selectView.findViewById(R.id.dld_picture_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A new task for each tap, because an AsyncTask instance
                                        // can be executed only once; the select dialog closes as
                                        // soon as the task starts.
                                        DownloadFile downloadFile = new DownloadFile();
                                        downloadFile.execute(pictureUrl);
                                        alertdialog.cancel();
                                    }
                                });

                            }

                            if (videoUrl != null) {


                                selectView.findViewById(R.id.dld_select_vid_container).setVisibility(View.VISIBLE);

                                ImageView videoThumb = (ImageView) selectView.findViewById(R.id.dld_dialog_select_video_thumb);
                                imageLoader.DisplayImage(pictureUrl, videoThumb);

                                selectView.findViewById(R.id.dld_video_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DownloadFile downloadFile = new DownloadFile();
                                        downloadFile.execute(videoUrl);
                                        alertdialog.cancel();
                                    }
                                });
                            }
                        }

                        // Runs after the select dialog has been shown, or alone when nothing
                        // matched, so the spinner never stays up once the scan is done.
                        progressdialog.cancel();
                    }
                });
            }
        });
        thread.start();


    }

    /**
     * Wires the screen: creates the shared progress dialog, fills the URL field from
     * MainActivity.sharedURL when it is set, and attaches the handlers for the three buttons. It
     * depends on view from onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        mProgressDialog = new El7rProgressDialog(getActivity());
        // Not cancelable, so it stays up until onPostExecute closes it.
        mProgressDialog.setCancelable(false);

        Button button = (Button) view.findViewById(R.id.dld_btn);
        final EditText urlET = (EditText) view.findViewById(R.id.url_et);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar1);


        if (MainActivity.sharedURL != null) {
            urlET.setText(MainActivity.sharedURL);
        }

        // Opens another app's launcher activity, or that app's store page when it has no launch
        // intent. If starting either one throws, the store page is tried once more, and a device
        // without a store only logs the error.
        view.findViewById(R.id.dld_btn_confused).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager manager = getActivity().getPackageManager();
                Intent i;
                try {
                    i = manager.getLaunchIntentForPackage("codeadore.confused");
                    if (i == null) {
                        // Not installed: open its store page instead
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=codeadore.confused"));
                        startActivity(goToMarket);
                    }else{
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=codeadore.confused"));
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException ex) {
                        // No app store on the device either.
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Each tap builds a fresh interstitial, requests an ad and shows it from onAdLoaded. Any
        // exception during setup is swallowed, so the link handling below still runs.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
// Create the interstitial.
                    interstitial = new InterstitialAd(getActivity());
                    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

// Create ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

// Begin loading your interstitial.
                    interstitial.loadAd(adRequest);

                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            displayInterstitial();
                        }
                    });
                } catch (Exception ex) {
                }

                // An empty field makes the tap do nothing beyond the ad request.
                if (!urlET.getText().toString().isEmpty()) {
                    final String text = urlET.getText().toString();
                    // Direct post links are cut out of the text, which may hold other words, and
                    // fetched directly. Without an http(s) or www link in the text nothing happens.
                    if (text.contains("instagram.com/p/")) {
                        ArrayList<String> links = retrieveLinks(text);
                        if (!links.isEmpty()) {
                            String link = links.get(0);
                            downloadSomething(link);
                        }
                    } else {
                        // Any other text is loaded as a URL, for example a short link that
                        // redirects; pb stays visible until some page finishes loading.
                        try {

                            pb.setVisibility(View.VISIBLE);
                            // Never added to a layout; it is used only for its page-start
                            // callbacks.
                            final WebView wv = new WebView(getActivity());
                            wv.loadUrl(text);

                            wv.setWebViewClient(new WebViewClient() {

                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    pb.setVisibility(View.GONE);

                                }

                                // The first started page whose URL contains "instagram.com/p" goes
                                // to downloadSomething and loading stops, so that page's HTML is
                                // fetched again there instead of being read from the WebView.
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    if (url.contains("instagram.com/p")) {
                                        downloadSomething(url);
                                        wv.stopLoading();
                                    } else {
                                        super.onPageStarted(view, url, favicon);
                                    }
                                }

                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Opens the Instagram app through its launch intent.
        final Button btnInstagram = (Button) view.findViewById(R.id.dld_btn_instagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                PackageManager manager = getActivity().getPackageManager();
                try {
                    i = manager.getLaunchIntentForPackage("com.instagram.android");
                    if (i == null) {
                        // Treats "no launch intent" like a missing package so both end in the same
                        // toast.
                        throw new PackageManager.NameNotFoundException();
                    }
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.instagram_app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Called from onAdLoaded and shows the ad only once isLoaded reports true; any exception from
     * the ad library is swallowed.
     */
    public void displayInterstitial() {
        try {
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Downloads one URL into the InstaDownload folder under the name after the URL's last slash.
     * doInBackground does the disk and network work, progress goes to the shared dialog, and
     * onPostExecute turns the result into a failure toast or a dialog that offers to open the
     * file.
     */
    public class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * Set by doInBackground and read when the user taps "view" on this download's dialog.
         */
        String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the dialog is up before any
            // bytes arrive.
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {


                // Creates the folder and any missing parents on first use.
                File dir = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "InstaDownload");
                if (!dir.exists()) {
                    dir.mkdirs();
                }


                fileName = sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1);
                String location = Environment.getExternalStorageDirectory()
                        + File.separator + "InstaDownload" + File.separator + fileName;

                File myFile = new File(location);

                // A file that already exists with this name skips the download and still counts as
                // success, so downloading the same post twice fetches nothing the second time.
                if (!myFile.exists()) {
                    // Created empty first; the FileOutputStream below writes its content.
                    myFile.createNewFile();

                    URL url = new URL(sUrl[0]);
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("http.useragent", "Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");
                    connection.addRequestProperty("http.useragent", "Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");

                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    final int contentLength = connection.getContentLength();


                    // Posted so the dialog is touched only on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.setSize(contentLength);
                        }
                    });

                    // download the file
                    BufferedInputStream input = new BufferedInputStream(url.openStream());

                    FileOutputStream fos = new FileOutputStream(location);


                    // Reads 1 KB at a time; for a contentLength of 2048, the two reads publish 50
                    // and then 100.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // total is a long, so total * 100 cannot overflow an int for files over
                        // about 21 MB (2,147,483,647 / 100 bytes).
                        publishProgress((int) (total * 100 / contentLength));
                        fos.write(data, 0, count);
                    }

                    try {
                        fos.flush();
                        fos.close();
                        input.close();


                        // The first scan passes the storage root with an empty listener; the
                        // second passes the new file itself so the media scanner indexes it.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{Environment
                                .getExternalStorageDirectory().toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(
                                            String path, Uri uri) {
                                    }
                                });

                        try {
                            MediaScannerConnection.scanFile(getActivity(),
                                    new String[]{myFile.getAbsolutePath()}, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The partial file goes, so that a retry downloads it again.
                new File(Environment.getExternalStorageDirectory()
                        + File.separator + "InstaDownload" + File.separator + fileName).delete();
                // e.toString() is never null, so onPostExecute always reads this as a failure.
                return e.toString();
            }
            // Null when the download worked or the file was already there; else the error.
            return null;
        }

        /**
         * Posting through handler puts the dialog update on the UI thread.
         */
        @Override
        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setProgress(progress[0]);
                    if (progress[0] == 100) {
                        mProgressDialog.setProgress(100);
                    }
                }
            });
        }

        /**
         * Closes the progress dialog, then shows either the failure toast or the success dialog;
         * both try blocks keep errors from the dialogs from escaping.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                mProgressDialog.cancel();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Any non-null result is an error text from doInBackground; only a generic message is
            // shown to the user.
            if (result != null) {
                Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle(R.string.done_downloading);

                alert.setMessage(R.string.done_downloading_msg);
                alert.setIcon(R.drawable.success);

                alert.setPositiveButton(R.string.view_downloaded_item, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // This download's own file, even when another one finished since.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {


                                File file = new File(Environment.getExternalStorageDirectory()
                                        + File.separator + "InstaDownload" + File.separator + fileName);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);

                                if (!fileName.contains(".jpg")) {

                                    try {
                                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                                    } catch (final Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                } else {
                                    intent.setDataAndType(Uri.fromFile(file), "image/*");

                                }
                                activity.startActivity(intent);

                            }
                        });

                        // Closes the dialog right away; the viewer is started from the posted
                        // runnable afterwards.
                        dialog.dismiss();
                    }

                });

                alert.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.dismiss();
                    }
                });

                alert.show();
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Inflates through a cloned inflater that carries a translucent theme without a title bar, so
     * the theme applies only to this fragment's views. attachToRoot is false because the fragment
     * manager adds the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        view = localInflater.inflate(R.layout.download_fragment, container, false);

        return view;
    }

    ArrayList<String> retrieveLinks(String text) {

        ArrayList<String> links = new ArrayList<>();

        String regex = "\\(?\\b(https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String ziehe = m.group();
            if (ziehe.startsWith("(") && ziehe.endsWith(")")) {
                ziehe = ziehe.substring(1, ziehe.length() - 1);
            }
            links.add(ziehe);
        }


        if (links.size() == 0) {
            String regex2 = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
            Pattern p2 = Pattern.compile(regex2);
            Matcher m2 = p2.matcher(text);
            while (m2.find()) {
                String ziehe = m2.group();
                if (ziehe.startsWith("(") && ziehe.endsWith(")")) {
                    ziehe = ziehe.substring(1, ziehe.length() - 1);
                }
                links.add(ziehe);
            }
        }

        return links;
    }

}
