/*
 * Holds the playlist to play from; both entry points replace it, and the volatile field lets other
 * threads see the latest one.
 */
package com.brirenex.lguputrialineoffln;

/**
 * Il servizio audio: tiene la playlist da cui suonare, quella che il PlaylistManager gli consegna
 * dopo un caricamento o un'espansione.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
