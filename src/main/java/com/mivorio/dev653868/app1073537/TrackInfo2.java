package com.mivorio.dev653868.app1073537;

/**
 * What a stream server reports about a live stream (its 7.html page): status, listener counts,
 * bitrate and the song now playing; for a file, the tags it carries.
 */
public class TrackInfo2 {
    /**
     * This one instance is shared by every caller of empty(), so a change to its fields is seen by
     * all.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** 1 while the server has a source connected, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Never null: only parse sets it, and it sets a trimmed string.
     */
    private String songTitle = "";
    /** The stream address whose page was read. */
    public String sourceHtml;
    /** True when the page could be read as server information. */
    public boolean displayed;
    /** A file's tags, set by the file tasks. */
    boolean hasId3Tag;
    String title;
    String artist;
    String album;
    String year;
    String genre;

    /** The one instance that stands for "no stream information". */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /** True when the file carries tags (title, artist, album, year or genre). */
    public boolean hasId3Tag() {
        return this.hasId3Tag;
    }

    public String getTitle() {
        return this.title;
    }

    /** MediaMetadataRetriever reads no description (comment) tag, so a file has none. */
    public String getDescription() {
        return null;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getYear() {
        return this.year;
    }

    /**
     * Reads a 7.html page, whose body is "current,status,peak,max,unique,bitrate,song title" (the
     * title may itself hold commas). Returns a result with displayed false when the body does not
     * have that form.
     */
    static TrackInfo2 parse(String sourceHtml, String html) {
        TrackInfo2 info = new TrackInfo2();
        info.sourceHtml = sourceHtml;
        // Tags are stripped first, so "<body>3,1,...</body>" reads as the bare list. A null page
        // counts as empty.
        String body = html == null ? "" : html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title. "5,1,10,100,4,128,A, B" gives the title
        // "A, B".
        String[] parts = body.split(",", 7);
        // An empty or short body returns with all counts 0 and displayed false.
        if (parts.length < 7) {
            return info;
        }
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            // Counts parsed before the bad field keep their values, but displayed stays false.
            return info;
        }
        info.songTitle = parts[6].trim();
        // Set only after all six numbers have parsed.
        info.displayed = true;
        return info;
    }
}
