/*
 * Holds the fields of a photo share, set through chained setters that each return this; unset
 * strings stay null and unset scene and gameId stay 0.
 */
package com.zalsabex.sdk;

/**
 * A photo share as the game fills it.
 */
public class GGPhotoShare {
    /**
     * Only the path string is kept; nothing here checks that the file exists.
     */
    private String file;
    private String mediaTag;
    private int scene;
    private String messageAction;
    private int gameId;

    public GGPhotoShare setFile(String file) {
        this.file = file;
        return this;
    }

    public GGPhotoShare setMediaTag(String mediaTag) {
        this.mediaTag = mediaTag;
        return this;
    }

    public GGPhotoShare setScene(int scene) {
        this.scene = scene;
        return this;
    }

    public GGPhotoShare setMessageAction(String messageAction) {
        this.messageAction = messageAction;
        return this;
    }

    public GGPhotoShare setGameId(int gameId) {
        this.gameId = gameId;
        return this;
    }

    /** The image's path. */
    public String getFile() {
        return file;
    }

    public String getMediaTag() {
        return mediaTag;
    }

    public int getScene() {
        return scene;
    }

    public String getMessageAction() {
        return messageAction;
    }

    public int getGameId() {
        return gameId;
    }
}
