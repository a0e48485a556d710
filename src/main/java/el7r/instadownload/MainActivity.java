package el7r.instadownload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.elvitro.InstaDownload.R;

/**
 * Two pages: the download screen and the grid of saved files. A link shared to the app prefills
 * the download field.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The text of an ACTION_SEND this activity was started with; DownloadFragment reads it.
     */
    public static String sharedURL;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            sharedURL = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new DownloadFragment() : new DownloadsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.page_download : R.string.page_downloads);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Until the user rates or declines, leaving asks for a rating instead.
        if (!prefs.getBoolean("rate", false)) {
            new DialogAlert(this, prefs).show(getSupportFragmentManager(), "rate");
        } else {
            DialogHandler.Confirm(this, getString(R.string.exit_title), getString(R.string.exit_msg),
                    getString(R.string.no), getString(R.string.yes), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, null);
        }
    }
}
