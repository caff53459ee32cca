/*
 * Static lists shared across the app: vrMasks, a second VRMask list oldVrMasks, and the playlist.
 */
package fenronor.vrpult;

import java.util.ArrayList;

class Lists {
    static ArrayList<VRMask> vrMasks = new ArrayList<>();
    static ArrayList<VRMask> oldVrMasks = new ArrayList<>();
    static ArrayList<PlaylistItem> playlist = new ArrayList<>();

    /**
     * Adds the name only when no playlist entry already has it, found by a linear scan, and new
     * entries get null as their second argument.
     */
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

    /**
     * Sorts vrMasks in place by deviceId, largest first, by swapping each later larger item into
     * position i.
     */
    static void SortZA(){
        for (int i = 0; i < vrMasks.size(); i++){
            for (int j = i + 1; j < vrMasks.size(); j++){
                try {
                    if (vrMasks.get(j).deviceId > vrMasks.get(i).deviceId){
                        VRMask tmp = vrMasks.get(i);
                        vrMasks.set(i, vrMasks.get(j));
                        vrMasks.set(j, tmp);
                    }
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same exchange sort ascending: ids [3,1,2] become [1,3,2] after i=0 and [1,2,3]
     * after i=1, and equal ids are never swapped.
     */
    static void SortAZ(){
        for (int i = 0; i < vrMasks.size(); i++){
            for (int j = i + 1; j < vrMasks.size(); j++){
                try {
                    if (vrMasks.get(j).deviceId < vrMasks.get(i).deviceId){
                        VRMask tmp = vrMasks.get(i);
                        vrMasks.set(i, vrMasks.get(j));
                        vrMasks.set(j, tmp);
                    }
                }catch (Exception e){
                    e.fillInStackTrace();
                }
            }
        }
    }
}
