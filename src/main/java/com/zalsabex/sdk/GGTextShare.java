/*
 * Holds the fields of a text or link share, set through chained setters that each return this. The
 * thumbnail array is kept as given, not copied, so changes to it after setThumbData show through
 * getThumbData and getThumDataLength.
 */
package com.zalsabex.sdk;

/**
 * A text or URL share as the game fills it.
 */
public class GGTextShare {
    private String mediaTag;
    private String title;
    private String desc;
    private String url;
    private int scene;
    private byte[] thumbData;
    private int gameId;

    public GGTextShare setMediaTag(String mediaTag) {
        this.mediaTag = mediaTag;
        return this;
    }

    public GGTextShare setTitle(String title) {
        this.title = title;
        return this;
    }

    public GGTextShare setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public GGTextShare setUrl(String url) {
        this.url = url;
        return this;
    }

    public GGTextShare setScene(int scene) {
        this.scene = scene;
        return this;
    }

    /**
     * Stores the reference itself; passing null removes the thumbnail.
     */
    public GGTextShare setThumbData(byte[] thumbData) {
        this.thumbData = thumbData;
        return this;
    }

    public GGTextShare setGameId(int gameId) {
        this.gameId = gameId;
        return this;
    }

    public String getMediaTag() {
        return mediaTag;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public int getScene() {
        return scene;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    /** The thumbnail's length in bytes, 0 without one. */
    public int getThumDataLength() {
        // An empty array also gives 0, the same as null.
        return thumbData == null ? 0 : thumbData.length;
    }

    public int getGameId() {
        return gameId;
    }
}
