/*
 * Shows short custom-layout toast messages about a lost internet or cloud server connection, a
 * missing UUID, a playlist error and a license check. Each public method inflates its own layout
 * through the activity's inflater and passes it to showToast, which puts it on the single Toast
 * made in the constructor and shows it.
 */
package fenronor.vrpult;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class Notifications {

    Activity activity;
    Context context;
    /**
     * Created once and reused by every message; each showToast call replaces its view before
     * showing it.
     */
    Toast toast;

    Notifications(Context context, Activity activity) {

        this.activity = activity;
        this.context = context;
        toast = new Toast(context);
    }

    //коннекта нет
    void InternetConnectionLostShowNotification() {

        View layout = activity.getLayoutInflater().inflate(R.layout.internet_connection_lost_notification, activity.findViewById(R.id.internet_connection_lost_notification));
        showToast(layout);

    }

    //нет связи с облачным сервером
    void CloudServerConnectionLostShowNotification() {

        View layout = activity.getLayoutInflater().inflate(R.layout.cloud_server_connection_lost_notification, activity.findViewById(R.id.cloud_server_connection_lost_notification));
        showToast(layout);

    }

    //uuid не найден
    void UUIDNotFoundNotification() {

        View layout = activity.getLayoutInflater().inflate(R.layout.uuid_not_found_notification, activity.findViewById(R.id.uuid_not_found_notification));
        showToast(layout);
    }

    //ошибка плейлиста
    void PlaylistErrorNotification() {

        View layout = activity.getLayoutInflater().inflate(R.layout.playlist_error_notification, activity.findViewById(R.id.playlist_error_notification));
        showToast(layout);
    }

    //проверяем лицензию
    void CheckingLicenseNotification() {


        View layout = activity.getLayoutInflater().inflate(R.layout.checking_license_notification, activity.findViewById(R.id.checking_license_notification));
        showToast(layout);
    }

    private void showToast(View layout){
        toast.setView(layout);

        // Anchored to the top edge with no horizontal shift and 200 pixels down; LENGTH_LONG keeps
        // it visible for the platform's long duration.
        toast.setGravity(Gravity.TOP, 0, 200);
        toast.setDuration(Toast.LENGTH_LONG);

        toast.show();
    }
}
