/*
 * Shows one RecyclerView row per VRMask with its video name, progress, id, battery level, quiz
 * answers and selection color. masks is the list given to the constructor or setData.
 * updateListItems diffs it against a new list with DeviceDiffUtilCallback, refills that same list
 * object and then dispatches only the changed rows. A tap on a row goes to MainActivity's single
 * or multi selection, depending on the current cinema mode.
 */
package fenronor.vrpult;

import android.content.Context;
import android.os.Build;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

//Adapter
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.deviceViewHolder> {

    /**
     * This empty list is replaced by the constructor's argument.
     */
    ArrayList<VRMask> masks = new ArrayList<VRMask>();
    Context context;
    MainActivity mainActivity;


    public DeviceListAdapter(ArrayList<VRMask> masks, Context context, MainActivity mainActivity) {
        this.masks = masks;
        this.context = context;
        this.mainActivity = mainActivity;

    }

    /**
     * Caches a row's views and makes the whole row clickable.
     */
    public class deviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        //Объявляем перемнные для view в device_item
       ProgressBar video_progress;
       TextView batteryLevelText;
       ImageView batteryLevel;
       ImageView mask_icon;
       RelativeLayout mask_iconLayout;
       TextView deviceNumber;
       TextView videoName;
       LinearLayout itemLayout;
       TextView video_text_progress;
       TextView quiz_answers;
       //Дополнительные View объекты, не привязанные к разметке
        LinearLayout bc;
        TextView phoneCharge;
        ImageView bookMark;
        ImageView selector;
        TextView phoneStatus;

        deviceViewHolder(View parent) {
            super(parent);
            //Находим view внутри device_item
            itemLayout = parent.findViewById(R.id.device_list_item);
            video_progress = parent.findViewById(R.id.video_progress);
            batteryLevel = parent.findViewById(R.id.ic_battery_level);
            batteryLevelText = parent.findViewById(R.id.battery_level_text);
            mask_icon = parent.findViewById(R.id.mask_icon);
            mask_iconLayout = parent.findViewById(R.id.mask_icon_layout);
            deviceNumber = parent.findViewById(R.id.device_number);
            videoName = parent.findViewById(R.id.video_name);
            video_text_progress = parent.findViewById(R.id.video_text_progress);
            quiz_answers = parent.findViewById(R.id.quiz_answers);
            try {
                //Присваиваем слушателей нажатий
                itemLayout.setOnClickListener(this);
            } catch (Exception o) {
                o.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            //При нажатии на view в device_item.xml происходит выбор в зависимости от режима CinemaModes
            int selectIndex = getAdapterPosition();
            if(Enums.cinemaModes == CinemaModes.SINGLE)
                mainActivity.singleSelection(selectIndex);
            else if(Enums.cinemaModes == CinemaModes.MULTI)
                mainActivity.multiSelection(selectIndex);
        }
    }

    //Перегрузки для рекивервью
    @Override
    public deviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.device_list_item, parent, false);
        return new deviceViewHolder(v);
    }
    //При обновлении
    public void updateListItems(ArrayList<VRMask> newMasks) {
        /*Здесь происходит вычисление разницы между старым и новым массивом данных
            DeviceDiffUtilCallback класс принимает масив данных для последующего сравнения старого и переданного list с в адаптер массив
            this.masks список старый, а newMasks новый список который мы пытаемся установить
             */
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DeviceDiffUtilCallback(this.masks, newMasks));
        /*
        Следующие два метода: clear() и addAll(), используются для обновления списка,
        а метод dispatchUpdatesTo() обновляет каждый элемент списка индивидуальным способом,
        например, обновляется только один элемент, а не весь список.
             */
        this.masks.clear();
        // The diff is computed before the clear, because the callback reads this.masks as the old
        // list. If newMasks is this.masks itself, the clear empties it and addAll then adds
        // nothing.
        this.masks.addAll(newMasks);
        // Updates are dispatched after the data is replaced, so the rebinds it triggers read the
        // new list.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onBindViewHolder(deviceViewHolder holder, int position) {
        //Здесь происходит присваивание значений перемнных к view у device_item
        holder.videoName.setText(masks.get(position).getVideoName());
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max.
        holder.video_progress.setMax(masks.get(position).getVideoDuration());
        holder.video_progress.setProgress(masks.get(position).getVideoProgress());
        holder.deviceNumber.setText(masks.get(position).getDeviceId()+"");
        // A battery of -1, the default when a mask reports none, shows as "-1%".
        holder.batteryLevelText.setText(masks.get(position).getBatteryLevel() + "%");
        holder.video_text_progress.setText(masks.get(position).getVideoTextProgress());
        // Answers are ", "-separated pairs of "index:result". For example, "0:1, 2:0" gives the
        // letter at index 0 in green and the one at index 2 in red, joined by a comma.
        if(masks.get(position).getAnswers().length()>0) {
            char[] letters = {'\u0410', '\u0411', '\u0412', '\u0413'};
            String[] pairs = masks.get(position).getAnswers().split(", ");
            String html = "";
            for (String answer : pairs) {
                String[] parts = answer.split(":");
                // A pair without a colon, with a non-numeric index, or with an index outside 0 to
                // 3 is skipped.
                if (parts.length < 2) {
                    continue;
                }
                int letterIndex;
                try {
                    letterIndex = Integer.parseInt(parts[0].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (letterIndex < 0 || letterIndex >= letters.length) {
                    continue;
                }
                // Only a result of exactly "1" is shown green, and any other value is shown red.
                if (parts[1].equals("1")) {
                    html += "<font color='green'>replacement</font>".replace("replacement", letters[letterIndex] + "") + ",";
                } else {
                    html += "<font color='red'>replacement</font>".replace("replacement", letters[letterIndex] + "") + ",";
                }
            }
            // This drops the trailing comma. If every pair was skipped, the text is empty but the
            // view is still made visible.
            String answersHtml = html.length() >= 1 ? html.substring(0, html.length() - 1) : "";
            // Android N and newer take the mode flag, while older versions use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.quiz_answers.setText(Html.fromHtml(answersHtml, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                holder.quiz_answers.setText(Html.fromHtml(answersHtml), TextView.BufferType.SPANNABLE);
            }
            holder.quiz_answers.setVisibility(View.VISIBLE);
        }
        else{
            holder.quiz_answers.setVisibility(View.GONE);
        }

        //Если выбрана маска в списке, то цвет фона View "deviceSelector"
        if(masks.get(position).isSelect()){
            // The background is set only on Android M and newer, where Context.getColor exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemLayout.setBackgroundColor(context.getColor(R.color.deviceSelector));
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemLayout.setBackgroundColor(context.getColor(R.color.white));
            }
        }
        //Video not exist
        if(masks.get(position).getVideoName().equals("Video not exist")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemLayout.setBackgroundColor(context.getColor(R.color.videoNotFound));
            }
        }
        // Above 50 shows the full icon, 15 to 50 the half icon, and below 15, including -1, the
        // low icon. For example, 50 gives the half icon and 51 the full one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Изменение картинки аккамулятора относительно его уровня заряда
            if (masks.get(position).getBatteryLevel() > 50) {
                holder.batteryLevel.setImageDrawable(context.getDrawable(R.drawable.ic_battery_hundred_fenronor));
            } else if (masks.get(position).getBatteryLevel() >= 15 && masks.get(position).getBatteryLevel() <= 50) {
                holder.batteryLevel.setImageDrawable(context.getDrawable(R.drawable.ic_battery_fifty));
            } else if (masks.get(position).getBatteryLevel() < 15) {
                holder.batteryLevel.setImageDrawable(context.getDrawable(R.drawable.ic_battery_ten));
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return masks.size();
    }

    /**
     * Returns the live list itself, which updateListItems clears and refills.
     */
    public ArrayList<VRMask> getData(){
        return masks;
    }

    /**
     * Replaces the reference without any notify call, so rows change only when a refresh is
     * triggered elsewhere.
     */
    public void setData(ArrayList<VRMask> masks){
        this.masks = masks;
    }


}
