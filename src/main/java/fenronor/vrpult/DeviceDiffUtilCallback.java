package fenronor.vrpult;

import android.support.v7.util.DiffUtil;

import java.util.ArrayList;

//This call back util class is used to compute diff between two array lists.
//While creating, you need to pass two array lists. This call back util will internally call the below 4 override methods to compute diff.
public class DeviceDiffUtilCallback  extends DiffUtil.Callback {

    //During initialization of this util call back class, you need to pass the new list and the old list. Later you need to use the array lists to make a comparison between old and new list.
    private ArrayList<VRMask> oldList;
    private ArrayList<VRMask> newList;


    /**
     * Both lists are kept by reference and read during calculateDiff, so the old list must not
     * change until that call returns.
     */
    public DeviceDiffUtilCallback(ArrayList<VRMask> oldList, ArrayList<VRMask> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    //In this method you get the size of the old list.
    @Override
    public int getOldListSize() {
        return oldList.size();
    }


    //In this method you get the size of the new list.
    @Override
    public int getNewListSize() {
        return newList.size();
    }


    //This method is used by DiffUtil to decide whether two objects represent the same Item.
    //Items are the same if their device ids are equal.
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        VRMask oldDevice = oldList.get(oldItemPosition);
        VRMask newDevice = newList.get(newItemPosition);
        return oldDevice.getDeviceId() == newDevice.getDeviceId();
    }


    //This method checks if the two items have the same data.
    //For information, this method is called by DiffUtil only if the areItemsTheSame() method returns true.
    //Video name, battery level, video progress and duration, text progress, answers and selection are compared.
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        VRMask oldDevice = oldList.get(oldItemPosition);
        VRMask newDevice = newList.get(newItemPosition);
        // Status is not compared, so a change only in it does not rebind the row through the diff.
        return (
                    oldDevice.getVideoName().equals(newDevice.getVideoName())&&
                    oldDevice.getBatteryLevel()==newDevice.getBatteryLevel()&&
                    oldDevice.getVideoProgress()==newDevice.getVideoProgress()&&
                    oldDevice.getVideoDuration()==newDevice.getVideoDuration()&&
                    oldDevice.getVideoTextProgress().equals(newDevice.getVideoTextProgress())&&
                    oldDevice.getAnswers().equals(newDevice.getAnswers())&&
                    oldDevice.isSelect()==newDevice.isSelect()
                );
    }
}
