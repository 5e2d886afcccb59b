/*
 * Scrapes the app's Google Play page in the background for the published version and its
 * recent-change notes. Back on the UI thread, it compares that version with the app_version string
 * resource and, when they differ, shows a non-cancelable dialog that links to the store listing.
 * newVersion starts as the bundled version, so a fetch or parse failure returns a value equal to
 * app_version and no dialog appears.
 */
package ez.ezprice2.ezconnection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezobject.EZAsyncTask;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class EZVersionChecker extends EZAsyncTask {

    /**
     * Starts empty, but the constructor always replaces it with the bundled version before any
     * work runs.
     */
    private String newVersion = "";
    private String info = "";
    private JSONObject getData;
    private Activity activity;
    private EZFunction ezFunction;

    public EZVersionChecker(Activity activity, JSONObject getData) {
        super();
        this.getData = getData;
        this.activity = activity;
        // This seed is what doInBackground returns when scraping fails, which keeps onPostExecute
        // silent in that case.
        this.newVersion = activity.getResources().getString(R.string.app_version);
        ezFunction = new EZFunction();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {

        try {
            // The urls argument is ignored; the page address is built from the activity's package
            // name and fetched with a 30 second timeout.
            Document google_play_info = Jsoup
                    .connect(
                            "https://play.google.com/store/apps/details?id="
                                    + this.activity.getPackageName() + "&hl=tw")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0")
                    .referrer("http://www.google.com").get();

            // first() yields null when no softwareVersion div exists, and the call on it then
            // throws, so the outer catch returns the seeded bundled version.
            this.newVersion = google_play_info.select("div[itemprop=softwareVersion]").first().ownText();

            //取得新版本資訊
            Elements newVersionInfo = google_play_info
                    .select("div[class=recent-change]");

            try {
                // Joins the change blocks with one blank line between them and none after the
                // last, so three blocks "A", "B", "C" give "A\n\nB\n\nC".
                for (int i = 0; i < newVersionInfo.size(); i++) {
                    if (i == newVersionInfo.size() - 1) {
                        info += newVersionInfo.get(i).text();
                    } else {
                        info += newVersionInfo.get(i).text() + "\n\n";
                    }
                }
            } catch (Exception e) {

            }

            return this.newVersion;

        } catch (Exception e) {
            return this.newVersion;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        EZFunction.EZLog(this.activity, "EZVersionChecker", "EZVersionChecker = " + s);
        // This is a plain string comparison, so any scraped text that differs from app_version
        // shows the dialog, whether it is higher or not.
        if (!s.equals(
                this.activity.getResources().getString(R.string.app_version))) {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(
                    this.activity);
            alertbox.setMessage("ヽ(✿ﾟ▽ﾟ)ノ新功能：" + "\n\n" + info)
                    .setCancelable(false)
                    .setTitle("v." + s + " 更新通知")
                    .setPositiveButton("前往Google Play更新",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    String appPackageName = activity
                                            .getPackageName();
                                    try {
                                        activity.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id="
                                                        + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        activity.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                        + appPackageName)));
                                    }
                                }
                            });
            alertbox.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });

            // Skips showing the dialog when the activity is already finishing, because there is
            // then no live window to attach it to.
            if (!this.activity.isFinishing()) {
                AlertDialog alert = alertbox.show();
            }
        }
    }
}
