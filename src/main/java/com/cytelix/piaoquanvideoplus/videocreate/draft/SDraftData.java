package com.cytelix.piaoquanvideoplus.videocreate.draft;

import com.cytelix.piaoquanvideoplus.videocreate.CreateGlobalInfo;
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The draft content as the server stores it ("sdata"): the parts with their materials, the music
 * and the canvas. Java, so Kotlin callers read getDefaultSDataJson() as a property too.
 */
public class SDraftData {
    /**
     * Parts start as an empty list, and Gson leaves out null fields, so a new draft's JSON is
     * {"parts":[]}.
     */
    public List<SPart> parts = new ArrayList<>();
    public BgMusicBean bgm;
    public CreateGlobalInfo globalInfo;

    /** The content of a new, empty draft. */
    public String getDefaultSDataJson() {
        // Uses no state of this instance; any SDraftData gives the same text.
        return new Gson().toJson(new SDraftData());
    }

    public static class SPart {
        public String text;
        public int voiceSource;
        /**
         * Starts empty, so a part without uploads still writes "materials":[].
         */
        public List<SMaterial> materials = new ArrayList<>();
    }

    /** A part's material: where the server holds it and how it shows. */
    public static class SMaterial {
        public String materialId;
        public String materialUrl;
        public String materialType;
        public String mimeType;
        public int width;
        public int height;
        public long duration;
    }
}
