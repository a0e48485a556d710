/*
 * Lists the files in the InstaDownload folder on external storage as a grid and opens a tapped
 * file in a viewer app. After the first listing, a background thread lists the folder again every
 * 500 ms. When the file count changes, it swaps in a new list and a new adapter on the UI thread.
 * onDestroy clears the flag that ends that loop.
 */
package el7r.instadownload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elvitro.InstaDownload.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadsFragment extends Fragment {


    /**
     * File names in the order File.list returns them, which is not guaranteed; the polling thread
     * replaces the whole list on the UI thread, and the click handler reads it.
     */
    ArrayList<String> filesList;


    View view;


    /**
     * volatile so the polling thread sees the write from onDestroy without any locking.
     */
    volatile boolean activityIsRunning = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.list_fragment, container, false);


        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final GridView gridview = (GridView) view
                .findViewById(R.id.gridView1);


        // File.list returns null when the folder does not exist yet or cannot be read, so in that
        // case the grid starts empty.
        String[] files = new File(Environment
                .getExternalStorageDirectory()
                + File.separator + "InstaDownload").list();


        filesList = new ArrayList<>();

        if (files != null) {
            for (String file : files) {
                filesList.add(file);
            }
        }


        gridview.setAdapter(new DownloadsLVAdapter(getActivity(), filesList));

        // Poll the download folder and refresh the grid when the file count changes
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms until the fragment is destroyed. Only counts are compared, so
                // swapping one file for another with the same total is not picked up.
                while (activityIsRunning) {
                    try {
                        String dir = Environment
                                .getExternalStorageDirectory()
                                + File.separator + "InstaDownload";
                        final ArrayList<String> newFilesList = new ArrayList<>();
                        String[] newFiles = new File(dir).list();

                        if (newFiles != null) {
                            for (String file : newFiles) {
                                newFilesList.add(file);

                            }
                        }
                        // For example, going from 3 files to 4 rebuilds the grid, while deleting
                        // one file and downloading another leaves it as it was.
                        if (newFilesList.size() != filesList.size()) {
                            synchronized (this) {
                                // getActivity() is null once detached, which follows onDestroy. The
                                // resulting exception is printed and the loop ends.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replaced with the adapter so clicks map grid positions
                                        // onto the listing that the grid shows.
                                        filesList = newFilesList;
                                        final DownloadsLVAdapter adapter = new DownloadsLVAdapter(getActivity(), newFilesList);
                                        gridview
                                                .setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                            }


                        }
                        Thread.sleep(500);

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {


                File file = new File(Environment
                        .getExternalStorageDirectory()
                        + File.separator + "InstaDownload" + File.separator + filesList.get(position));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);


                // Any name without ".jpg" opens as video, the same rule DownloadFragment uses for
                // its view action.
                if (filesList.get(position).contains(".jpg")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "video/*");
                }
                startActivity(intent);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activityIsRunning = false;
    }

}
