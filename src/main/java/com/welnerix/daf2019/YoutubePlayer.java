/*
 * Builds a self-contained HTML page whose only content is a borderless embed iframe sized to the
 * whole viewport, so a WebView can load it as a string and play one video inline.
 */
package com.welnerix.daf2019;

import android.net.Uri;

/** The page that plays a product video in a WebView: the video's embedded player filling the width. */
public class YoutubePlayer {
    public static String getHTML(String videoId) {
        // Uri.encode escapes the id, so quotes or an ampersand in it cannot end the src attribute
        // or add query parameters.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"margin:0;background:#000\">"
                + "<iframe width=\"100%\" height=\"100%\" style=\"position:absolute;border:0\" "
                + "src=\"https://www.youtube.com/embed/" + Uri.encode(videoId) + "?playsinline=1\" "
                + "allow=\"autoplay; encrypted-media; fullscreen\" allowfullscreen></iframe>"
                + "</body></html>";
    }
}
