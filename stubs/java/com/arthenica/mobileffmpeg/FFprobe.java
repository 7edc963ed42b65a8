// Stand-in for mobile-ffmpeg's FFprobe (the library is not served): hands the file on to the
// machine's ffprobe program; null when it cannot read the file.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FFprobe {
    public static MediaInformation getMediaInformation(String path) {
        try {
            // Asks only for the duration; mobile-ffmpeg reads the format and stream information
            // too.
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).start();
            String duration = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            return process.waitFor() == 0 && duration != null ? new MediaInformation(duration.trim()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
