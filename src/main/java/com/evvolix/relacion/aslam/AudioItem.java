/*
 * Holds one playlist track's title, URL and description, fixed at construction; the player screens
 * read them to show track info.
 */
package com.evvolix.relacion.aslam;

/**
 * One track of a player's playlist.
 */
public class AudioItem {
    final String title;
    final String url;
    final String description;

    AudioItem(String title, String url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }
}
