package fenronor.vrpult;

import java.util.ArrayList;

class Lists {
    static ArrayList<VRMask> vrMasks = new ArrayList<>();
    static ArrayList<VRMask> oldVrMasks = new ArrayList<>();
    static ArrayList<PlaylistItem> playlist = new ArrayList<>();

    static void putToPlayList(String videoName){
        boolean isVideoNameExist = false;
        for (PlaylistItem playlistItem:
                playlist) {
            if (playlistItem.getName().equals(videoName)){
                isVideoNameExist = true;
                break;
            }
        }
        if (!isVideoNameExist) {
            playlist.add(new PlaylistItem(videoName, null));
        }
    }

    static void SortZA(){
        for (int formIn = 0; formIn < vrMasks.size(); formIn++){
            for (int lop = formIn + 1; lop < vrMasks.size(); lop++){
                try {
                    if (vrMasks.get(lop).deviceId > vrMasks.get(formIn).deviceId){
                        VRMask tmp = vrMasks.get(formIn);
                        vrMasks.set(formIn, vrMasks.get(lop));
                        vrMasks.set(lop, tmp);
                    }
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
        }
    }

    static void SortAZ(){
        for (int formIn = 0; formIn < vrMasks.size(); formIn++){
            for (int lop = formIn + 1; lop < vrMasks.size(); lop++){
                try {
                    if (vrMasks.get(lop).deviceId < vrMasks.get(formIn).deviceId){
                        VRMask tmp = vrMasks.get(formIn);
                        vrMasks.set(formIn, vrMasks.get(lop));
                        vrMasks.set(lop, tmp);
                    }
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
        }
    }
}
