/*
 * An AsyncTask whose public fields the caller fills before execute. doInBackground URL-encodes
 * each field as UTF-8 into a GET query, sends it, and reads the reply to its end, discarding the
 * bytes. It returns true only when the reply is fully read; cancellation or any exception gives
 * false.
 */
package net.milevio;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public final class StatsReportTask extends AsyncTask<Boolean,Void,Boolean>
{
    public String packageName;
    public String appVersion;
    public String title;
    public String resolution;
    public String installer;
    public String manufacturer;
    public String deviceModel;
    public String product;
    public String osVersion;
    public float  diagonal;
    public String referrer;
    public int    siteId;

    /*
    Sends the app and device details to the stats server as a GET request and reads the reply.
     */
    @Override
    public final Boolean doInBackground(Boolean... updateCache) {
        try
        {
            String url = "https://stats.example/a.php?i=" + siteId;

            // A null field makes URLEncoder.encode throw, and the outer catch turns that into a
            // false result.
            url += "&p=" + URLEncoder.encode(packageName, "utf-8");

            url += "&v=" + URLEncoder.encode(appVersion, "utf-8");

            url += "&n=" + URLEncoder.encode(title, "utf-8");

            url += "&as=" + URLEncoder.encode(installer, "utf-8");

            url += "&dm=" + URLEncoder.encode(manufacturer, "utf-8");

            url += "&dd=" + URLEncoder.encode(deviceModel, "utf-8");

            url += "&dp=" + URLEncoder.encode(product, "utf-8");

            url += "&dv=" + URLEncoder.encode(osVersion, "utf-8");

            // Language code of the default locale, such as "en".
            String language = Locale.getDefault().getLanguage();
            url += "&dl=" + URLEncoder.encode(language, "utf-8");

            url += "&sr=" + URLEncoder.encode(resolution, "utf-8");

            // One decimal place in the default locale: 5.245 becomes "5.2", or "5,2" in locales
            // with a decimal comma.
            String sdString = String.format("%.1f", diagonal);
            url += "&sd=" + URLEncoder.encode(sdString, "utf-8");

            url += "&ra=" + URLEncoder.encode(referrer, "utf-8");

            if (url.length() > 0) {

                URL urlObject = new URL (url);
                HttpURLConnection conn;

                conn=(HttpURLConnection)urlObject.openConnection();

                // Both timeouts are in milliseconds, so 10 seconds each.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");

                try {
                    // HttpURLConnection throws IOException here for error status codes, which ends
                    // in a false result.
                    InputStream is = conn.getInputStream();

                    byte[] buf = new byte[4096];

                    // Reads only to drain the reply; cancellation is checked after each chunk that
                    // is not the end.
                    while (true) {
                        int len = is.read(buf);
                        if (len == -1) {
                            is.close();
                            return true;
                        }

                        if (isCancelled()) {
                            is.close();
                            return false;
                        }
                    }
                } catch (IOException e) {
                    //IO error
                } finally {
                    // Runs on every exit from the inner try, including the early returns.
                    conn.disconnect();
                }
            }
        }
        catch(Exception e) {
            //Some error
        }

        return false;
    }
}
