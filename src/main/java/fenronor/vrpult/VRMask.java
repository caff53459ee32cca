/*
 * Holds the last known state of one headset, identified by deviceId: battery, temperature, status,
 * selection, playlist, current video, its duration and progress, and answers. Setters for battery,
 * video name, duration, progress and answers return true only when the stored value changed, so a
 * caller can react only to changes; the playlist setter has its own rule, and the rest overwrite
 * without a result.
 */
package fenronor.vrpult;

public class VRMask {

    Client client;
    /**
     * Defaults before any update: battery 100, duration 100, progress 0, and "xx:xx" as the text
     * progress.
     */
    private int batteryLevel = 100;
    private int temperatureLevel = 0;
    int deviceId = -1;
    private String status = "";
    private String VideoTextProgress = "xx:xx";
    private boolean isSelect = false;
    private String playlist = "";
    private String videoStatus = "";
    String videoName = "";
    private int videoDuration = 100;
    private int VideoProgress = 0;
    private String answers = "";

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public VRMask (int id){
        deviceId = id;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean setBatteryLevel(int batteryLevel) {
        if(this.batteryLevel == batteryLevel) return false;
        this.batteryLevel = batteryLevel;
        return true;
    }

    public int getTemperatureLevel() {
        return temperatureLevel;
    }

    public void setTemperatureLevel(int temperatureLevel) {
        this.temperatureLevel = temperatureLevel;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPlaylist() {
        return playlist;
    }
    /**
     * Accepts only the first non-empty playlist: once one is set, every later value returns false,
     * and an empty value is never stored.
     */
    public boolean setPlaylist(String pl){
        if (playlist.equals("") && !pl.equals("")){
            playlist = pl;
            return true;
        }else return false;
    }

    public String getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(String videoStatus) {
        this.videoStatus = videoStatus;
    }

    public String getVideoName() {
        return videoName;
    }

    public boolean setVideoName(String videoName) {
        if(this.videoName.equals(videoName)) return false;
        this.videoName = videoName;
        return true;
    }

    int getVideoDuration() {
        return videoDuration;
    }

    boolean setVideoDuration(int videoDuration) {
        if(this.videoDuration == videoDuration) return false;
        this.videoDuration = videoDuration;
        return true;
    }

    int getVideoProgress() {
        return VideoProgress;
    }

    boolean setVideoProgress(int videoProgress) {
        if(VideoProgress==videoProgress) return false;
        VideoProgress = videoProgress;
        return true;
    }

    public String getVideoTextProgress() {
        return VideoTextProgress;
    }

    /**
     * Strips "min" and "sec" and pads each side of the colon to two digits: "5min:7sec" becomes
     * "5:7", then "05:7", then "05:07". Without a colon, reading the second part throws and the
     * exception is swallowed, so "5min" ends as "05"; null input leaves the old value.
     */
    public void setVideoTextProgress(String videoTextProgress) {
        try {
            VideoTextProgress = videoTextProgress.replaceAll("min", "");
            VideoTextProgress = VideoTextProgress.replaceAll("sec", "");
            if (VideoTextProgress.split(":")[0].length() == 1) {
                VideoTextProgress = "0" + VideoTextProgress;
            }
            if (VideoTextProgress.split(":")[1].length() == 1) {
                VideoTextProgress = VideoTextProgress.split(":")[0] + ":" + "0" + VideoTextProgress.split(":")[1];
            }
        }catch (Exception e){}
    }


    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getAnswers() {
        return answers;
    }

    public boolean setAnswers(String answers) {
        if(!this.answers.equals(answers)){
            this.answers = answers;
            return true;
        }else return false;
    }
}
