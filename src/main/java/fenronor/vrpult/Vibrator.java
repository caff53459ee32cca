/*
 * Wraps the system vibrator for one pulse of a given length in milliseconds or a series of short
 * pulses, using VibrationEffect on Android O and newer and vibrate(long) below that.
 */
package fenronor.vrpult;

import android.content.Context;
import android.os.VibrationEffect;

public class Vibrator {

    Context context;

    Vibrator (Context c){
    context=c;
    }
    public void VibroTime (int time){
        android.os.Vibrator v = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(time);
        }
    }
    /**
     * Each of count pulses lasts 200 ms and is followed by a 300 ms sleep on the calling thread,
     * so count 3 blocks for about 900 ms; zero or a negative count does nothing, and an interrupt
     * is printed while the loop goes on.
     */
    public void VibroCount(int count){
        for(int i=0;i<count;i++) {
            android.os.Vibrator v = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                v.vibrate(200);
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
