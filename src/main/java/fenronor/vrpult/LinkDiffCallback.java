/*
 * Tells DiffUtil that two VRMask items are the same device when their ids match. An item is
 * redrawn only when its video name, battery, progress or selection differ.
 */
package fenronor.vrpult;

import android.support.v7.util.DiffUtil;

public class LinkDiffCallback extends DiffUtil.ItemCallback<VRMask> {

    @Override
    public boolean areItemsTheSame(VRMask vrMask1, VRMask vrMask2) {
        return vrMask1.getDeviceId() == vrMask2.getDeviceId();
    }

    @Override
    public boolean areContentsTheSame(VRMask vrMask1, VRMask vrMask2) {
        // The first item's video name must not be null, or the equals call throws.
        return
                (
                        vrMask1.getVideoName().equals(vrMask2.getVideoName()) &&
                                vrMask1.getBatteryLevel() == vrMask2.getBatteryLevel() &&
                                vrMask1.getVideoProgress() == vrMask2.getVideoProgress() &&
                                vrMask1.isSelect() == vrMask2.isSelect()
                );
    }
}
