// Stand-in for a VR headset ("mask"), a device that this project cannot include: it speaks the
// mask's side of the pult's JSON-line protocol. Run: java stubs/VrMask.java HOST PORT ID LOCAL_ADDRESS [VIDEO...]
// It connects from LOCAL_ADDRESS (ServerSide takes one connection per address, so masks on one
// machine bind 127.0.0.2, 127.0.0.3, ...), says "connecting", reports its state in a "work" line
// each second, acts on the commands it gets and prints each one. Lines typed on its standard input
// are quiz answers ("index:flag", e.g. 0:1). It says "disconnect" when stopped.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VrMask {
    final String from;
    final List<String> playlist;
    final List<String> answers = new ArrayList<>();
    int battery = 100;
    int volume = 50;
    String videoName = "";
    String videoStatus = "stop";
    int progress = 0;
    int duration = 0;
    PrintWriter out;

    VrMask(int id, List<String> playlist) {
        this.from = "vrmask:" + id;
        this.playlist = playlist;
    }

    public static void main(String[] args) throws Exception {
        VrMask mask = new VrMask(Integer.parseInt(args[2]), Arrays.asList(args).subList(4, args.length));
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]), InetAddress.getByName(args[3]), 0);
        mask.out = new PrintWriter(socket.getOutputStream(), true);
        mask.say("connecting");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> mask.say("disconnect")));
        Thread answers = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) synchronized (mask) { mask.answers.add(line.trim()); }
                }
            } catch (Exception ignored) {
            }
        });
        answers.setDaemon(true);
        answers.start();
        Thread ticks = new Thread(() -> {
            for (int second = 1; ; second++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                mask.tick(second);
            }
        });
        ticks.setDaemon(true);
        ticks.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        for (String line; (line = in.readLine()) != null; ) {
            mask.command(field(line, "command"), field(line, "args"));
        }
        System.out.println(mask.from + " connection closed");
        System.exit(0);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    synchronized void command(String command, String args) {
        if (command.isEmpty()) return;
        System.out.println(from + " " + command + (args.isEmpty() ? "" : " " + args));
        switch (command) {
            case "play":
                if (!args.isEmpty()) {
                    videoName = playlist.contains(args) ? args : "Video not exist";
                    progress = 0;
                    duration = playlist.contains(args) ? 120 : 0;
                }
                videoStatus = duration > 0 ? "play" : "stop";
                break;
            case "pause":
                if (videoStatus.equals("play")) videoStatus = "pause";
                break;
            case "stop":
                videoStatus = "stop";
                progress = 0;
                break;
            case "time":
                progress = Math.max(0, Math.min(duration, Integer.parseInt(args.trim())));
                break;
            case "volume":
                volume = Integer.parseInt(args.trim());
                break;
            case "tocenter":
            case "getPlaylist":
                break;
            default:
                System.out.println(from + " unknown command " + command);
        }
    }

    synchronized void tick(int second) {
        if (videoStatus.equals("play") && ++progress >= duration) {
            progress = 0;
            videoStatus = "stop";
        }
        if (second % 60 == 0 && battery > 20) battery--;
        say("work");
    }

    synchronized void say(String status) {
        String line = "{\"from\":" + quote(from) + ",\"to\":\"server\",\"status\":" + quote(status);
        if (status.equals("work")) {
            line += ",\"batterylevel\":" + battery + ",\"temperaturelevel\":30"
                    + ",\"VideoName\":" + quote(videoName) + ",\"VideoStatus\":" + quote(videoStatus)
                    + ",\"VideoProgress\":" + progress + ",\"VideoDuration\":" + duration
                    + ",\"VideoTextProgress\":" + quote(progress / 60 + ":" + progress % 60)
                    + ",\"volume\":" + volume
                    + ",\"playlist\":" + quote(String.join("/", playlist))
                    + ",\"quizAnswer\":" + quote(String.join(", ", answers));
        }
        out.println(line + "}");
    }
}
