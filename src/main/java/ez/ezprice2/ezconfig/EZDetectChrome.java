/*
 * Sends the user to a product's outbound link, either in a Custom Tab hosted by an installed
 * Chrome build or in the in-app LinkoutPage. detectWeb is the entry point: it may log the product
 * to the local search history, records a link-out action, then calls detectChrome and picks a path
 * from its result. detectChrome probes known Chrome packages by binding a Custom Tabs service and
 * stores the first match in chromePackageString, which lauchChrome later applies to its intent
 * together with mCustomTabsSession. The public fields are shared state written by detectChrome and
 * its connection callbacks and read by lauchChrome.
 */
package ez.ezprice2.ezconfig;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import ez.ezprice2.R;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.other.DataBaseHelper;

import org.json.JSONObject;

public class EZDetectChrome {

    public CustomTabsClient mCustomTabsClient;
    public CustomTabsSession mCustomTabsSession;
    public CustomTabsServiceConnection mCustomTabsServiceConnection;
    /**
     * Only ever assigned a matched package and never reset, so a match from an earlier call stays
     * in place after a later call finds nothing.
     */
    public String chromePackageString = "";

    /**
     * Does nothing until a client is connected; otherwise asks the browser to warm up with flags
     * 0.
     */
    private void warmup() {
        if (mCustomTabsClient == null) {
        } else {
            mCustomTabsClient.warmup(0L);
        }
    }

    /**
     * Returns the first package that accepts the bind, or an empty string when none does; each
     * call replaces mCustomTabsServiceConnection with a new connection object.
     */
    public String detectChrome(final Context context) {
        String packageName = "";
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, final CustomTabsClient mCustomTabsClient) {
                EZDetectChrome.this.mCustomTabsClient = mCustomTabsClient;
                warmup();

                // The session is created only inside this callback, so mCustomTabsSession stays as
                // it was until the service actually connects.
                mCustomTabsSession = EZDetectChrome.this.mCustomTabsClient.newSession(new CustomTabsCallback() {
                    @Override
                    public void extraCallback(String callbackName, Bundle args) {
                        super.extraCallback(callbackName, args);
                    }

                    @Override
                    public void onMessageChannelReady(Bundle extras) {
                        super.onMessageChannelReady(extras);
                    }

                    @Override
                    public void onPostMessage(String message, Bundle extras) {
                        super.onPostMessage(message, extras);
                    }

                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        super.onNavigationEvent(navigationEvent, extras);
                        // Every navigation case only breaks, so the events are observed but
                        // trigger nothing.
                        switch (navigationEvent) {
                            case NAVIGATION_ABORTED:
                                //used to indicate to the client that it is no longer able to continue the action where it was navigating to.
                                break;
                            case NAVIGATION_FAILED:
                                //used to indicate that an error occurred while navigating.
                                break;
                            case NAVIGATION_FINISHED:
                                //used to indicate that navigation has successfully finished  reaching the destination.

                                break;
                            case NAVIGATION_STARTED:
                                //used to indicate to the client that navigation started.
                                break;
                            case TAB_HIDDEN:
                                //used to indicate to the client that the tab has just been hidden
                                break;
                            case TAB_SHOWN:
                                //used to indicate to the client that the tab has just been shown
                                break;
                        }
                    }
                });


            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                EZDetectChrome.this.mCustomTabsClient = null;
            }

        };
        // Packages are tried in this order and the loop stops at the first bind, so with both
        // stable and beta Chrome installed the stable one, com.android.chrome, is chosen.
        String[] chromePackage = new String[4];
        chromePackage[0] = "com.android.chrome";
        chromePackage[1] = "com.chrome.beta";
        chromePackage[2] = "com.chrome.dev";
        chromePackage[3] = "com.google.android.apps.chrome";
        for (String p : chromePackage) {
            if (CustomTabsClient.bindCustomTabsService(context, p, mCustomTabsServiceConnection)) {
                chromePackageString = p;
                // A successful bind is used as the test that the package exists; the binding is
                // released right away and only the name is kept.
                context.unbindService(mCustomTabsServiceConnection);
                packageName = p;
                break;
            }
        }
        return packageName;
    }


    /**
     * Builds a Custom Tab with the orange toolbar, page title and a share button, then opens uri
     * in it for result under ChromeCustomTabsCode; context must be an Activity or the cast below
     * throws ClassCastException.
     */
    public void lauchChrome(String uri, Context context) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabsSession);
        builder.setToolbarColor(context.getResources().getColor(R.color.ezorange));
        builder.setShowTitle(true);

        // The share button fires this plain-text send intent carrying the link and a fixed
        // subject.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ShopCompare比價網");
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, shareIntent, 0);
        builder.setActionButton(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.google_share), "share", pendingIntent, true);

        CustomTabsIntent customTabsIntent = builder.build();
        // With no detected package the intent is left unbound to a browser, so the system chooses
        // which app handles the view.
        if (!chromePackageString.equals("")) {
            customTabsIntent.intent.setPackage(chromePackageString);
        }
        Activity activity = (Activity) context;
        customTabsIntent.intent.setData(Uri.parse(uri));
        activity.startActivityForResult(customTabsIntent.intent,EZConfig.ChromeCustomTabsCode);
    }

    /**
     * Opens LinkoutPage for result with the product fields copied from jobj into extras, then sets
     * the static LinkoutPage.openIntent flag after the start call.
     */
    private void startEZLinkout(Activity activity, JSONObject jobj, int code) {
        EZFunction ezFunction = new EZFunction();
        Intent intent = new Intent(activity, LinkoutPage.class);
        intent.putExtra("ezpdid", ezFunction.isNullJsonStringForNumber(jobj, "ezpdid"));
        intent.putExtra("snum", ezFunction.isNullJsonStringForNumber(jobj, "snum"));
        intent.putExtra("pname", ezFunction.isNullJsonStringForString(jobj, "pname"));
        intent.putExtra("price", ezFunction.isNullJsonStringForNumber(jobj, "price"));
        intent.putExtra("shopname", ezFunction.isNullJsonStringForString(jobj, "shopname"));
        intent.putExtra("imageUrl", ezFunction.isNullJsonStringForString(jobj, "imageUrl"));
        intent.putExtra("url", ezFunction.isNullJsonStringForString(jobj, "url"));
        intent.putExtra("og_url", ezFunction.isNullJsonStringForString(jobj, "og_url"));
        intent.putExtra("mid", ezFunction.isNullJsonStringForNumber(jobj, "mid"));
        intent.putExtra("ismylist", ezFunction.isNullJsonStringForNumber(jobj, "ismylist"));

        activity.startActivityForResult(intent,code);
        LinkoutPage.openIntent = true;
    }

    /**
     * Returns true when the link opened in a Custom Tab and false when it went to LinkoutPage,
     * whose result comes back under code.
     */
    public Boolean detectWeb(Activity activity, JSONObject jobj, int code ){
        Boolean hasChrome = false;
        EZFunction ezFunction = new EZFunction();
        String uri = ezFunction.isNullJsonStringForString(jobj, "url");

        DataBaseHelper dbHelper;
        // Any failure opening the database or writing the log is swallowed, so the link-out below
        // still happens.
        try {
            dbHelper = ezFunction.initDataBase(activity);
            // Defaults to "yes", so a missing or unreadable ismylist value skips the history
            // write; only the exact string "no" logs it.
            String check= "yes";
            try {
                check  = jobj.getString( "ismylist");
            }catch (Exception e){

            }
            if(check.equals("no")){
                dbHelper.addsearchlog(ezFunction.isNullJsonStringForNumber(jobj, "snum"), ezFunction.isNullJsonStringForNumber(jobj, "pname"),
                        ezFunction.isNullJsonStringForNumber(jobj, "price"), ezFunction.isNullJsonStringForNumber(jobj, "shopname"),
                        ezFunction.isNullJsonStringForNumber(jobj, "imageUrl"), ezFunction.isNullJsonStringForNumber(jobj, "url"),
                        ezFunction.isNullJsonStringForNumber(jobj, "ezpdid"));
            }

        } catch (Exception e) {

        }

        // Each link-out counts toward the link-out rating.
        ezFunction.setActionCountData(activity, EZConfig.COUNT_LINKOUT, activity);
       // An empty package name selects the in-app page; the page event's second argument records
       // which path was taken.
       if(     detectChrome(activity).equals("")) {
            ezFunction.sendPageEvent(activity, "linkoutpage", "webview", "", null);
            startEZLinkout(activity, jobj, code);
            hasChrome = false;
        }else {
            ezFunction.sendPageEvent(activity, "linkoutpage", "chrome", "", null);
            lauchChrome(uri,activity);
            hasChrome = true;
        }
       return hasChrome;
    }
}
