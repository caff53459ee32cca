/*
 * Feeds a RecyclerView with playlist entries: each row shows an entry's name and an icon chosen
 * from that name, and both row height and text size come from the shared Settings.playlistSize. A
 * tap on a row reports its adapter position to MainActivity.playListItemClickPosition. The
 * constructor keeps a reference to the given list, and its size drives getItemCount.
 */
package fenronor.vrpult;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.playlistViewHolder> {

    MainActivity mainActivity;
    ArrayList<PlaylistItem> playlistItems;
    Context context;

    //конструктор
    public PlaylistAdapter(ArrayList<PlaylistItem> items, Context context, MainActivity mainActivity) {
        this.playlistItems = items;
        this.context = context;
        this.mainActivity = mainActivity;
    }


    //Возвращаем ViewHolder
    @Override
    public playlistViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        //Выбираем разметку, которую будет использовать элемент
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item,parent,false);
        //Возвращаем ViewHolder с нашей разметкой
        return new playlistViewHolder(v);
    }

    //Работа с конкретными данными конкретного элемента
    @Override
    public void onBindViewHolder(playlistViewHolder holder, int position) {


        holder.itemName.setText(playlistItems.get(position).getName());
        // Text size in pixels is a quarter of the row height, using integer division: the initial
        // 30 gives 7 px, and the loaded default of 21 gives 5 px.
        holder.itemName.setTextSize(TypedValue. COMPLEX_UNIT_PX,Settings.playlistSize/4);

        // Icons are set only on API 21 and up, where Context.getDrawable exists; older devices
        // keep the layout's icon. A name containing "script" gets the quiz icon, a name with no
        // dot gets the encrypted-video icon, and any other name gets the video icon: "script.txt"
        // gives quiz, "intro" gives encrypted video, "intro.mp4" gives video.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(playlistItems.get(position).getName().contains("script"))
            holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_icn_playlist_quiz));
            else if(!playlistItems.get(position).getName().contains("."))
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_playlist_item_icon_encrypt_video));
            else holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_playlist_item_icon_video));
        }

        // Row and icon heights are set to playlistSize pixels on every bind, so recycled rows take
        // up a changed value.
        ViewGroup.LayoutParams layoutParams = holder.layout.getLayoutParams();
        layoutParams.height = Settings.playlistSize;
        holder.layout.setLayoutParams(layoutParams);
        holder.icon.getLayoutParams().height = Settings.playlistSize;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    //Свойство, которое хранит (возвращает) количество элементов списка
    @Override
    public int getItemCount() {
        return playlistItems.size();
    }

    //Описываем элементы интерфейса
    public class playlistViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{
        TextView itemName;
        ImageView icon;
        LinearLayout layout;
        playlistViewHolder(View itemView) {
            super(itemView);


            layout = itemView.findViewById(R.id.playlist_item);
            icon = itemView.findViewById(R.id.playlist_item_icon);
            itemName = itemView.findViewById(R.id.playlist_item_name);

            try {
                layout.setOnClickListener(this);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no valid
            // position, and that value is passed on as it is.
            int itemPosition = getAdapterPosition();
            mainActivity.playListItemClickPosition(itemPosition);
        }
    }
}
