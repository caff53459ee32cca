package fenronor.vrpult;

/**
 * One entry of the playlist: the video name that "play" sends, and its path where one is known.
 */
public class PlaylistItem {
    private String name;
    private String path;

    public PlaylistItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }
}
