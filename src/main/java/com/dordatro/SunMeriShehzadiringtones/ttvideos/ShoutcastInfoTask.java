/*
 * Takes a stream url and builds the stats url on the same server. It downloads the whole page into
 * memory as UTF-8 and hands it to parse, which splits the body text into seven fields. Any IO
 * failure or malformed page gives ShoutcastInfo.empty(), and the connection is disconnected on
 * every path.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast stats from the "/7.html" page of its server. The text in the
 * page's body is "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,song"
 * (the song may itself hold commas).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 5000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Shoutcast servers send 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Bounds connecting and each read to five seconds. A silent server then ends the task
            // with empty() instead of blocking it.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The stats in the body of a 7.html page, or empty() when the page is not one.
     */
    static ShoutcastInfo parse(String page) {
        // DOTALL and the reluctant group take the text up to the first closing body tag, across
        // line breaks.
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return ShoutcastInfo.empty();
        }
        // The limit of 7 keeps later commas inside the song: "5,1,9,100,4,128,A, B" gives song "A,
        // B".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than seven pieces cannot fill every field.
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.song = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
