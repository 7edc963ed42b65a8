package com.cytelix.piaoquanvideoplus.videocreate.bean;

import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial;

import java.io.Serializable;

/**
 * One medium of a creation: a photo or video from the album or a file. Java, so that Kotlin
 * callers read getPath()/getCoverPath() as properties too.
 */
public abstract class MediaItemEntity implements Serializable {
    /**
     * No serialVersionUID is declared, so changing these fields can make earlier serialized copies
     * unreadable.
     */
    private int width;
    private int height;
    /** Length in ms; 0 for a picture. */
    private long duration;
    /** How the medium fills the canvas. */
    private int fitType;
    /** A cover picture's uri, when one is set. */
    private String converUri;

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public int getFitType() { return fitType; }
    public void setFitType(int fitType) { this.fitType = fitType; }
    public String getConverUri() { return converUri; }
    public void setConverUri(String converUri) { this.converUri = converUri; }

    /** The material this medium was uploaded as, once it is. */
    private OssMaterial mMaterialInfo;

    public OssMaterial getMMaterialInfo() { return mMaterialInfo; }
    public void setMMaterialInfo(OssMaterial mMaterialInfo) { this.mMaterialInfo = mMaterialInfo; }

    /** The kind of material reports and the server name it by. */
    public String getReportDesc() { return isVideo() ? "video" : "image"; }

    /**
     * getReportDesc checks only isVideo, so every non-video, a GIF too, reports as image.
     */
    public abstract boolean isImage();
    public abstract boolean isGif();
    public abstract boolean isVideo();
    public abstract String getPath();
    public abstract String getCoverPath();
    public abstract int getItemType();
    public abstract MediaItemEntity copy();
}
