// Stand-in for mobile-ffmpeg (the library is not served): each command is handed on to the
// machine's ffmpeg program; the result is its exit code, 255 once cancel() stopped it.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FFmpeg {
    private static final Set<Process> running = Collections.synchronizedSet(new HashSet<>());
    private static final Set<Process> cancelled = Collections.synchronizedSet(new HashSet<>());

    /**
     * Unlike mobile-ffmpeg, which runs FFmpeg inside the process through its native library, this
     * stub starts the machine's ffmpeg program for each call and adds its own -nostdin,
     * -hide_banner and -loglevel error arguments.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        Collections.addAll(command, "ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error");
        Collections.addAll(command, arguments);
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            running.add(process);
            int code = process.waitFor();
            return cancelled.remove(process) ? Config.RETURN_CODE_CANCEL : code;
        } catch (Exception e) {
            return 1;
        } finally {
            running.remove(process);
        }
    }

    /** The command as one string; double or single quotes group words and are dropped. */
    public static int execute(String command) {
        return execute(parseArguments(command));
    }

    /** Stops the runs in progress. */
    public static void cancel() {
        synchronized (running) {
            for (Process process : running) {
                cancelled.add(process);
                process.destroy();
            }
        }
    }

    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inWord = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) arguments.add(current.toString());
                current.setLength(0);
                inWord = false;
            } else {
                current.append(c);
                inWord = true;
            }
        }
        if (inWord) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }
}
