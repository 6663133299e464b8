/*
 * Builds small HTML pages that tests hand to the app through Host.serve. Every page is wrapped by
 * page, which puts an h2 heading before the parts. video, song and videoPage give fragments with
 * the class names the app's parsers look up, while myMusic embeds a JSON cache inside a script.
 * Arguments are inserted verbatim, without escaping.
 */
package com.jalvetix.downloaderforvk;

/**
 * Small pages of the mobile VK site, in the shape that the app's parsers read.
 */
public class Pages {

    public static final String ERROR_PAGE = "<html><body><h2>Webpage not available</h2></body></html>";
    public static final String SHOW_MORE = "<div class=\"show_more_wrap\">more</div>";

    public static String page(String... parts) {
        // Parts are joined with no separator, in the order given.
        return "<html><body><h2>VK</h2>" + String.join("", parts) + "</body></html>";
    }

    public static String video(String title, String url, String length, String views,
                               String likes, String preview) {
        return "<div class=\"video_item\"><img class=\"th_img\" src=\"" + preview + "\">"
                + "<span class=\"thumb_label\">" + length + "</span>"
                + "<div class=\"vi_title\"><a href=\"" + url + "\">" + title + "</a></div>"
                + "<span class=\"item_views\">" + views + "</span>"
                + "<span class=\"item_like\">" + likes + "</span></div>";
    }

    public static String song(String artist, String title, String duration, String url) {
        // The song's URL goes into a hidden input ahead of the artist, title and duration.
        return "<div class=\"audio_item ai_has_btn\"><input type=\"hidden\" value=\"" + url + "\">"
                + "<div class=\"ai_label\"><span class=\"ai_artist\">" + artist + "</span>"
                + "<span class=\"ai_title\">" + title + "</span></div>"
                + "<div class=\"ai_dur\">" + duration + "</div></div>";
    }

    /** The own-music page: its songs in the JSON handed to extend(. */
    public static String myMusic(String cacheJson) {
        // The cache JSON sits between _cache and the closing brace, e.g. {"1":[...]} gives
        // extend({"_cache":{"1":[...]}}, {...}).
        return page("<script>cur.au = extend({\"_cache\":" + cacheJson + "}, {\ntpl: 1});</script>");
    }

    public static String videoPage(String added, String description, String poster,
                                   String... sources) {
        StringBuilder html = new StringBuilder("<div class=\"vi_values\"><span class=\"item_date\">"
                + added + "</span></div><div class=\"vv_body\"><video class=\"vv_inline_video\" "
                + "poster=\"" + poster + "\">");
        // Each source becomes one source tag, in the order given; with no sources the video
        // element holds none.
        for (String source : sources) {
            html.append("<source src=\"").append(source).append("\">");
        }
        return page(html + "</video></div><div class=\"mv_description\">" + description + "</div>");
    }
}
