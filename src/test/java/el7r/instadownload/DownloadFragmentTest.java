/*
 * Drives the download page end to end under Robolectric against a local HttpServer. The server
 * serves byte arrays from the served map by path and answers 404 for anything else. A test sets
 * the post's HTML with page and types text and taps download, then waits for the select dialog and
 * taps the picture or video button. It then checks the file written to the InstaDownload folder
 * and the ACTION_VIEW intent sent by the done dialog. The helpers must run in that order, since
 * each waits for the dialog the step before it opens.
 */
package el7r.instadownload;

import static el7r.instadownload.MainActivityTest.idle;
import static el7r.instadownload.MainActivityTest.start;
import static el7r.instadownload.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.InstaDownload.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    /** Keeps the WebView that a short link opens, which the app holds nowhere. */
    @Implements(WebView.class)
    public static class KeptWebView extends ShadowWebView {
        /**
         * Static so the test can reach the WebView after the app creates it; each load overwrites
         * it, so it holds the latest one.
         */
        static WebView last;
        @RealObject WebView real;

        @Implementation
        public void loadUrl(String url) {
            super.loadUrl(url);
            // real is the WebView object behind this shadow, injected by Robolectric through
            // @RealObject.
            last = real;
        }
    }

    /**
     * Path to response body; tests add or replace entries while the server runs, as the retry test
     * does.
     */
    final Map<String, byte[]> served = new HashMap<>();
    HttpServer server;
    String base;
    MainActivity activity;
    File dir = new File(Environment.getExternalStorageDirectory(), "InstaDownload");
    byte[] picture;

    @Before
    public void serve() throws Exception {
        // sharedURL is static, so a shared link left by another test would otherwise prefill the
        // field.
        MainActivity.sharedURL = null;
        // Port 0 lets the OS choose a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which fits the 404 case where nothing is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A real 400x300 JPEG so a thumbnail can be decoded from it; the other entries are
        // arbitrary bytes because only their copy on disk is checked.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        picture = jpg.toByteArray();
        // savesPicture expects this file, the one named in the page's meta tag, to be saved rather
        // than other.jpg from the img tag.
        served.put("/media/t51/pic_n.jpg", picture);
        served.put("/media/other.jpg", new byte[]{1});
        served.put("/media/clip.mp4", new byte[5000]);
        activity = start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void page(String html) {
        // Every test's post link uses this one path, so each call replaces the HTML the next
        // download reads.
        served.put("/instagram.com/p/abc/", html.getBytes());
    }

    View tapDownload(String text) {
        ((EditText) activity.findViewById(R.id.url_et)).setText(text);
        activity.findViewById(R.id.dld_btn).performClick();
        // Returns the spinner so the short-link test can check when it shows and hides.
        return activity.findViewById(R.id.progressBar1);
    }

    /** Waits for the select dialog and returns it. */
    Dialog selectDialog() throws Exception {
        // The select dialog is recognised by its picture container, which exists whether that
        // container is shown or gone.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dld_select_img_container) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a select button and returns the "done" dialog. */
    AlertDialog save(Dialog select, int button) throws Exception {
        select.findViewById(button).performClick();
        // A progress dialog comes between the select dialog and the done dialog; once the latest
        // dialog is neither, the done dialog is up.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != select);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the "done" dialog's view button and returns the intent. */
    Intent view(AlertDialog done) {
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so that the started activity is recorded.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    Intent saveAndView(Dialog select, int button) throws Exception {
        return view(save(select, button));
    }

    @Test
    public void savesPicture() throws Exception {
        page("<html><a href=\"" + base + "/instagram.com/p/abc/\"><meta content=\"" + base + "/media/t51/pic_n.jpg\" />\n<img src=\"" + base + "/media/other.jpg\">\n");
        // The text around the link checks that the post link is picked out of a sentence.
        tapDownload("Look: " + base + "/instagram.com/p/abc/ nice");
        Dialog select = selectDialog();
        assertEquals(View.VISIBLE, select.findViewById(R.id.dld_select_img_container).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.dld_select_vid_container).getVisibility());
        ImageView thumb = (ImageView) select.findViewById(R.id.dld_dialog_select_image_thumb);
        // The thumbnail arrives from a background thread, so this waits for it.
        waitFor(() -> thumb.getDrawable() != null);

        Intent view = saveAndView(select, R.id.dld_picture_btn);
        File saved = new File(dir, "pic_n.jpg");
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("image/*", view.getType());
        String size = Formatter.formatFileSize(activity, picture.length);
        // The progress dialog is kept in a static on DownloadFragment; its message line must carry
        // the size formatted as Formatter does.
        TextView message = (TextView) DownloadFragment.mProgressDialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains(size));
    }

    @Test
    public void savesVideo() throws Exception {
        page("<video src=\"" + base + "/media/clip.mp4\">\n");
        tapDownload(base + "/instagram.com/p/abc/");
        Dialog select = selectDialog();
        assertEquals(View.GONE, select.findViewById(R.id.dld_select_img_container).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.dld_select_vid_container).getVisibility());

        AlertDialog done = save(select, R.id.dld_video_btn);

        // Another download before view is tapped: each dialog still opens its own file.
        page("<img src=\"" + base + "/media/other.jpg\">\n");
        tapDownload(base + "/instagram.com/p/abc/");
        assertEquals("image/*", saveAndView(selectDialog(), R.id.dld_picture_btn).getType());
        // The video's done dialog was made first, so opening it now checks that it kept clip.mp4
        // rather than the later picture.
        Intent view = view(done);
        File saved = new File(dir, "clip.mp4");
        assertArrayEquals(new byte[5000], Files.readAllBytes(saved.toPath()));
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void fileAlreadyThereIsKeptFailedOneRetried() throws Exception {
        // A one-byte file already at the target name; it still holds that byte afterwards, so an
        // existing file is not overwritten.
        dir.mkdirs();
        try (FileOutputStream old = new FileOutputStream(new File(dir, "clip.mp4"))) {
            old.write(7);
        }
        // A page that is only a bare link, with no tags, still yields the video.
        page(base + "/media/clip.mp4\n");
        tapDownload(base + "/instagram.com/p/abc/");
        Intent view = saveAndView(selectDialog(), R.id.dld_video_btn);
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
        assertEquals("video/*", view.getType());

        // late.mp4 is not in served yet, so the server answers 404.
        page(base + "/media/late.mp4\n");
        tapDownload(base + "/instagram.com/p/abc/");
        selectDialog().findViewById(R.id.dld_video_btn).performClick();
        // A failed download closes the progress dialog, shows a toast and leaves no partial file
        // behind.
        waitFor(() -> !DownloadFragment.mProgressDialog.isShowing());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "late.mp4").exists());

        // Once the file is served, the same link succeeds, so the earlier failure does not block a
        // retry.
        served.put("/media/late.mp4", new byte[3]);
        tapDownload(base + "/instagram.com/p/abc/");
        saveAndView(selectDialog(), R.id.dld_video_btn);
        assertArrayEquals(new byte[3], Files.readAllBytes(new File(dir, "late.mp4").toPath()));
    }

    @Test
    public void mistakesOnlyCloseTheProgressDialog() throws Exception {
        // Empty text and a link without a scheme open no dialog at all.
        for (String text : Arrays.asList("", "instagram.com/p/abc/")) {
            tapDownload(text);
            idle();
            assertNull(ShadowDialog.getLatestDialog());
        }

        page("<html>no media here</html>\n");
        // Port 1 is taken as closed, so the connection is refused.
        String closedPort = base.replace(":" + server.getAddress().getPort(), ":1");
        // A page without media and a server that can't be reached both end with the progress
        // dialog closed and no dialog after it.
        for (String link : Arrays.asList(base + "/instagram.com/p/abc/", closedPort + "/instagram.com/p/abc/")) {
            tapDownload(link);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            waitFor(() -> !progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    @Config(shadows = KeptWebView.class)
    public void shortLinkFollowsRedirectToPost() throws Exception {
        page(base + "/media/clip.mp4\n");
        // This link is loaded in a WebView instead of being fetched, and the spinner shows while
        // it resolves.
        View spinner = tapDownload("http://short.link/x");
        assertEquals(View.VISIBLE, spinner.getVisibility());
        WebView webView = KeptWebView.last;
        assertEquals("http://short.link/x", shadowOf(webView).getLastLoadedUrl());

        // Simulates the redirect landing on the post; the start of that page alone is enough to
        // open the select dialog.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, base + "/instagram.com/p/abc/", null);
        assertNotNull(selectDialog());
        // The spinner hides only when the page finishes loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "/instagram.com/p/abc/");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void downloadTapShowsInterstitial() {
        tapDownload("");
        idle();
        // The interstitial's show() logs under this tag, so a non-empty log proves it was shown
        // even for empty input.
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    /**
     * Registers a launcher activity for the package so that a lookup of its launcher intent finds
     * it.
     */
    void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
    }

    @Test
    public void confusedOpensAppOrStore() {
        activity.findViewById(R.id.dld_btn_confused).performClick();
        // Without the package installed, the button opens its store page instead.
        assertEquals("market://details?id=codeadore.confused", shadowOf(activity).getNextStartedActivity().getDataString());

        install("codeadore.confused");
        activity.findViewById(R.id.dld_btn_confused).performClick();
        assertEquals("codeadore.confused", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void instagramOpensAppOrToasts() {
        activity.findViewById(R.id.dld_btn_instagram).performClick();
        // Without the package installed, the user gets a toast and no activity starts.
        assertEquals(activity.getString(R.string.instagram_app_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.instagram.android");
        activity.findViewById(R.id.dld_btn_instagram).performClick();
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void retrieveLinksPrefersHttpsAndDropsParentheses() {
        DownloadFragment fragment = new DownloadFragment();
        // Of the two links, the https one is returned without the closing parenthesis; the http
        // link comes back only when it stands alone.
        assertEquals(Arrays.asList("https://a.com/p/1"), fragment.retrieveLinks("see (https://a.com/p/1) or http://b.com/p/2"));
        assertEquals(Arrays.asList("http://b.com/p/2"), fragment.retrieveLinks("at http://b.com/p/2"));
    }
}
