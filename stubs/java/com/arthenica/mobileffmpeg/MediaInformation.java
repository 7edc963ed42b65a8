// Stand-in for mobile-ffmpeg's MediaInformation: what FFprobe read of a file.
package com.arthenica.mobileffmpeg;

public class MediaInformation {
    private final String duration;

    MediaInformation(String duration) {
        this.duration = duration;
    }

    /** The duration in seconds, as text. */
    public String getDuration() {
        return duration;
    }
}
