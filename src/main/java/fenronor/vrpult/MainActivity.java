/*
 * Runs the control screen for a set of masks: one RecyclerView lists the masks in Lists.vrMasks
 * and another lists the playlist in Lists.playlist. A command is sent by filling the static
 * Datagram.command and Datagram.args and then calling sendToMasks. That method sends it to each
 * selected mask's client when Settings.asServer is set, and otherwise hands it to ClientService.
 * Status comes back through the 700 ms polling timer in SERVER state, or through the
 * "ClientServiceMsg" broadcast. Either way it is mirrored onto the seek bar, time, name and
 * play/pause button when all selected masks play the same video. State is shared through the
 * static classes Lists, Enums, Datagram and Settings.
 */
package fenronor.vrpult;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity{
    RecyclerView playlist_RecyclerView;
    RecyclerView deviceList_RecyclerView;
    Context mContext;
    TextView currentMode, currentModeDescription;
    ServerSide serverSide;
    DeviceListAdapter deviceListAdapter;
    PlaylistAdapter playlistAdapter;
    ImageView mainMenuView, searchView,set_play_pause,isConnect;
    TextView main_time, main_video_name;
    SeekBar main_seek_bar;
    TextView selectedMask;
    View toolbar;
    FileWorkHelper fwh;
    Notifications notifications;
    PopupMenus popupMenus;
    /**
     * Maximum number of masks handed to ServerSide; replaced in LoadData by the licensed count
     * before networkInit reads it.
     */
    int deviceLimit=3;
    boolean isDemoMode=false;
    /**
     * True when at least one mask is selected and every selected mask reports the same videoName;
     * recomputed by the receiver and the polling timer.
     */
    boolean isIdenticalVideo=false;
    /**
     * Created only by GetDataFromMasks, so it stays null outside SERVER state.
     */
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The helper is rooted at a fixed folder on shared storage and is used both for the log
        // and for reading the playlist folder or file.
        fwh=new FileWorkHelper("/storage/emulated/0/360Content/");
        fwh.WriteLog("Enter to activity: "+getClass().getSimpleName());
        notifications=new Notifications(this,this);
        currentMode = findViewById(R.id.current_mode);
        currentModeDescription = findViewById(R.id.current_mode_description);
        main_video_name=findViewById(R.id.video_name);
        deviceList_RecyclerView = findViewById(R.id.device_list);
        playlist_RecyclerView = findViewById(R.id.playlist);
        set_play_pause=findViewById(R.id.set_play_pause);
        mainMenuView=findViewById(R.id.main_menu);
        searchView =findViewById(R.id.search);
        main_time=findViewById(R.id.time);
        main_seek_bar=findViewById(R.id.main_seek_bar);
        selectedMask=findViewById(R.id.select_device_id);
        toolbar=findViewById(R.id.toolbar);
        isConnect=findViewById(R.id.is_server_сonnect);
        mContext = getApplicationContext();
        // Must run after currentMode is found and mContext is set, because it writes the mode text
        // and asks License for the device count.
        LoadData();
        fwh.WriteLog("load Settings");
        // Settings are loaded before initLists, which reads Settings.columnCount for the playlist
        // grid.
        Settings.LoadSettings(mContext);

        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mMessageSettingsReceiver, new IntentFilter("SettingsChanged"));
        popupMenus = new PopupMenus();

        // When demo mode is on, this fills both static lists with 12 numbered entries before the
        // adapters are built.
        if (isDemoMode) createDemoPlaylist(12);
        if (isDemoMode)createDemoMask(12);
        // Runs before initLists, so playlistAdapter is still null here and the null check in
        // createPlaylist skips the refresh; the adapter built later wraps the same Lists.playlist.
        createPlaylist();
        initLists();
        networkInit();
        main_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Sends only when the thumb is released, so dragging does not send a command per
                // step, and the timer's own setProgress calls never send anything.
                Datagram.command = "time";
                Datagram.args = seekBar.getProgress()+"";
                sendToMasks();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops the polling so no more UI tasks are posted after the activity is gone.
        if (timer!=null) timer.cancel();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageServerReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageSettingsReceiver);
        super.onDestroy();
    }

    /**
     * Adds count masks with ids 0 to count-1, each named "i.mp4". Reading back with get(i) relies
     * on Lists.vrMasks being empty beforehand.
     */
    private void createDemoMask(int count){
        for (int i=0;i<count;i++){
            Lists.vrMasks.add(new VRMask(i));
            Lists.vrMasks.get(i).videoName=i+".mp4";
        }

    }
    /**
     * The "ClientServiceMsg" receiver is registered in every state and unregistered in onDestroy.
     */
    private void networkInit(){
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mMessageServerReceiver, new IntentFilter("ClientServiceMsg"));
        if (Enums.networkState == NetworkState.SERVER){
            serverSide = new ServerSide(this.mContext,this,deviceLimit);
            GetDataFromMasks();
            // In SERVER state this device is the connection end itself, so the connection
            // indicator is hidden.
            isConnect.setVisibility(View.GONE);
        }
        if (Enums.networkState == NetworkState.CLIENT) {
            // The check avoids sending a second start intent when ClientService is already
            // running.
            if (!isServiceRunning()) {
                Intent intent = new Intent(this, ClientService.class);
                startService(intent);
            }
        }
    }

    /**
     * Handles two actions: "isConnect" toggles the disconnected indicator, and "notifyList"
     * refreshes lists or the playback controls.
     */
    private BroadcastReceiver mMessageServerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("action")){

                if (intent.getStringExtra("action").equals("isConnect")){
                    // A missing extra counts as connected.
                    boolean isConnect=intent.getBooleanExtra("isConnect",true);
                    if (isConnect){
                        MainActivity.this.isConnect.setVisibility(View.GONE);
                    }else {
                        // On disconnect, the whole mask list is redrawn so rows can show their
                        // current state.
                        deviceListAdapter.notifyDataSetChanged();
                        MainActivity.this.isConnect.setVisibility(View.VISIBLE);
                    }
                }
                if (intent.getStringExtra("action").equals("notifyList")){
                    if (intent.hasExtra("actionType")){
                        switch (intent.getStringExtra("actionType") ){
                            case "resize":
                                deviceListAdapter.notifyDataSetChanged();
                                break;
                            case "playlistNotify":
                                // The playlist is rebuilt from the masks' stored playlists before
                                // the grid is refreshed.
                                createPlaylist();
                                playlistAdapter.notifyDataSetChanged();
                                break;
                        }
                    }
                    // Refreshes only the reported row, then repeats the timer's same-video check
                    // so the controls follow the newest status.
                    if (intent.hasExtra("position")){
                    deviceListAdapter.notifyItemChanged(intent.getIntExtra("position",0));
                        isIdenticalVideo=false;
                        // The string "null" marks that no selected mask has been seen yet. For
                        // example, with selected masks A and C on "a.mp4", the check gives true
                        // with position A; if C is on "b.mp4" it gives false and the loop stops.
                        String videoNameTest="null";
                        int maskSelectedPosition=-1;
                        for (int i=0;i<Lists.vrMasks.size();i++){
                            if (Lists.vrMasks.get(i).isSelect()){
                                if (videoNameTest.equals("null")){
                                    videoNameTest=Lists.vrMasks.get(i).videoName;
                                    isIdenticalVideo=true;
                                    maskSelectedPosition=i;
                                }else {
                                    if (videoNameTest.equals(Lists.vrMasks.get(i).videoName)){

                                    }else {
                                        isIdenticalVideo=false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isIdenticalVideo){
                            main_seek_bar.setMax(Lists.vrMasks.get(maskSelectedPosition).getVideoDuration());
                            main_seek_bar.setProgress(Lists.vrMasks.get(maskSelectedPosition).getVideoProgress());
                            main_time.setText(Lists.vrMasks.get(maskSelectedPosition).getVideoTextProgress());
                            main_video_name.setText(Lists.vrMasks.get(maskSelectedPosition).getVideoName());
                            String status= Lists.vrMasks.get(maskSelectedPosition).getVideoStatus();
                            // "play" is tested first and by substring, so any status containing it
                            // shows the pause icon and sets PAUSE, meaning the next press sends
                            // "pause". The icon and state change only on Lollipop and later.
                            if (status.contains("play")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_pause));
                                    Enums.playPasueButtonState = PlayPasueButtonState.PAUSE;
                                }
                            }else {
                                if (status.contains("pause")||status.contains("stop")){
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_fenronor));
                                        Enums.playPasueButtonState = PlayPasueButtonState.PLAY;
                                    }}}

                        }
                        // Ends the handler once the position update is handled.
                        return;
                    }
               }

            }
        }
    };
      /**
       * Polls the mask list every 700 ms, starting at once, until the screen is destroyed. TimerTask
       * runs off the main thread, so all view work is posted with runOnUiThread. Started only in
       * SERVER mode.
       */
      void GetDataFromMasks(){

        timer = new Timer();
        TimerTask timerTask =new TimerTask() {
          @Override
          public void run() {

              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {

                      // Same selection check as in the broadcast receiver; when it is false the
                      // controls keep their last values.
                      isIdenticalVideo=false;
                      String videoNameTest="null";
                      int maskSelectedPosition=-1;
                      for (int i=0;i<Lists.vrMasks.size();i++){
                           if (Lists.vrMasks.get(i).isSelect()){
                               if (videoNameTest.equals("null")){
                                   videoNameTest=Lists.vrMasks.get(i).videoName;
                                maskSelectedPosition=i;
                                isIdenticalVideo=true;
                               }else {
                                   if (videoNameTest.equals(Lists.vrMasks.get(i).videoName)){

                                   }else {
                                       isIdenticalVideo=false;

                                       break;
                                   }
                               }
                           }
                      }
                      if (isIdenticalVideo){
                      main_seek_bar.setMax(Lists.vrMasks.get(maskSelectedPosition).getVideoDuration());
                      main_seek_bar.setProgress(Lists.vrMasks.get(maskSelectedPosition).getVideoProgress());
                      main_time.setText(Lists.vrMasks.get(maskSelectedPosition).getVideoTextProgress());
                      main_video_name.setText(Lists.vrMasks.get(maskSelectedPosition).getVideoName());
                      String status= Lists.vrMasks.get(maskSelectedPosition).getVideoStatus();
                      if (status.contains("play")) {
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                          set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_pause));
                         Enums.playPasueButtonState = PlayPasueButtonState.PAUSE;
                      }
                      }else {
                      if (status.contains("pause")||status.contains("stop")){
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                          set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_fenronor));
                          Enums.playPasueButtonState = PlayPasueButtonState.PLAY;
                      }}}
                      }

                      // Redraws every mask row on each tick, whether or not a selection exists.
                      deviceListAdapter.notifyDataSetChanged();

                  }
              });
          }
                    };
          // The first run has no delay, and each later run starts 700 ms after the previous
          // scheduled start.
          timer.scheduleAtFixedRate(timerTask,0,700);

    }

    /**
     * Adds count placeholder entries named "0.mp4" to "count-1.mp4", with no second value.
     */
    public void createDemoPlaylist(int count){
        for (int i=0;i<count;i++){

            Lists.playlist.add(new PlaylistItem(i+".mp4",null));
        }
    }

    /**
     * create the current playlist for selected devices
     */
    public void  createPlaylist() {

        // Clearing first means each call rebuilds the list from scratch for the current source and
        // selection.
        Lists.playlist.clear();
        if (Enums.playlistSource== PlaylistSource.MASK) {
            // Asks the selected masks for their playlists, then builds the list from the playlists
            // already stored on the mask objects. A later "playlistNotify" broadcast rebuilds it
            // again.
            Datagram.command = "getPlaylist";
            Datagram.args = "";
            sendToMasks();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (int i = 0; i < Lists.vrMasks.size(); i++) {
                    // Each mask's playlist is one "/"-separated string; for example, "a.mp4/b.mp4"
                    // yields two names. Only selected masks contribute, and only on Android N and
                    // later.
                    for (int n = 0; n < Lists.vrMasks.get(i).getPlaylist().split("/").length;n++){
                        if (Lists.vrMasks.get(i).isSelect()) {
                            Lists.putToPlayList(Lists.vrMasks.get(i).getPlaylist().split("/")[n]);
                        }
                    }
                }}
        }
        if (Enums.playlistSource==PlaylistSource.FOLDER) {

            ArrayList<String> playlist=fwh.getFileNamesFromPlaylistFolder("");
            // A null result raises the error notification; an empty list just leaves the playlist
            // empty. The else belongs to this if.
            if (playlist!=null)
            for (int i=0;i<playlist.size();i++){
                // Matches by substring anywhere in the name, so "clip.mp4" and "data.json" both
                // pass, as does any name that merely contains "mp4".
                if(playlist.get(i).contains("mp4")||playlist.get(i).contains("json"))
                Lists.playlist.add(new PlaylistItem(playlist.get(i),null));
            }
            else {
                notifications.PlaylistErrorNotification();
            }



        }
        if (Enums.playlistSource==PlaylistSource.FILE){

            // Every name read from the playlist file is kept, without the extension filter used
            // for folders.
            ArrayList<String> playlist=fwh.getFileNamesFromPlaylistFile("");
            if (playlist!=null)
                for (int i=0;i<playlist.size();i++){
                    Lists.playlist.add(new PlaylistItem(playlist.get(i),null));
                }
            else {
                notifications.PlaylistErrorNotification();
            }
        }
        // The SERVER source leaves the playlist empty after the clear above.
        if (Enums.playlistSource==PlaylistSource.SERVER){
        }
        try {
            // playlistAdapter is null on the first call from onCreate.
            if (playlistAdapter!=null)
                playlistAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    /**
     * Scans the running services for one whose class name equals the literal; the literal must
     * stay in step with ClientService's package and name.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("fenronor.vrpult.ClientService".equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
    private void initLists() {
        //device list
        try {
            // Both adapters wrap the static lists themselves, so later changes to Lists show up
            // after a notify call.
            deviceListAdapter = new DeviceListAdapter(Lists.vrMasks,getApplicationContext(),this);
            deviceList_RecyclerView.setLayoutManager(new LinearLayoutManager(this));
            deviceList_RecyclerView.setAdapter(deviceListAdapter);
            ((SimpleItemAnimator) deviceList_RecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        //playlist
        try {
            playlistAdapter = new PlaylistAdapter(Lists.playlist,getApplicationContext(),this);
            playlist_RecyclerView.setLayoutManager(new GridLayoutManager(this,Settings.columnCount));
            playlist_RecyclerView.setAdapter(playlistAdapter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(playlist_RecyclerView.getContext(),
                     new GridLayoutManager(this,Settings.columnCount).getOrientation());
            playlist_RecyclerView.addItemDecoration(dividerItemDecoration);
         }
        catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }


    void LoadData(){
       fwh.WriteLog("Loading data...");

       SharedPreferences sharedPreferences=getSharedPreferences("Settings",Context.MODE_PRIVATE);
       // The stored value maps 1 to SINGLE, 2 to MULTI and 3 to CINEMA, the same numbers
       // ChangeMode saves; the default of 1 gives SINGLE. Any other value leaves the mode and its
       // text unchanged.
       int cinemaMode=sharedPreferences.getInt("CinemaMode",1);
       switch (cinemaMode){
           case 1:{
               Enums.cinemaModes=CinemaModes.SINGLE;
               currentMode.setText(R.string.single_mode);
               break;
           }
           case 2:{
               Enums.cinemaModes=CinemaModes.MULTI;
               currentMode.setText(R.string.multi_mode);
               break;
           }
           case 3:{
               Enums.cinemaModes=CinemaModes.CINEMA;
               currentMode.setText(R.string.cinema_mode);
               break;
           }
       }
       // Read here so networkInit can pass the licensed count to ServerSide.
       deviceLimit=License.getInstance(mContext).getDeviceSupportCount();
       fwh.WriteLog("Finish data loading.");
    }


    /**
     * Opens the mode popup and swaps the menu and search icons for the mode description;
     * ChangeMode restores these views.
     */
    public void setNewMode(View view) {

        popupMenus.initiatePopupModesWindow(view,this,this);
        currentModeDescription.setVisibility(View.VISIBLE);
        mainMenuView.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);

    }

    /**
     * With save false, only the list refresh and view restore run. With save true, the mode chosen
     * in Enums.cinemaModes is shown, applied to the selection and persisted.
     */
    void ChangeMode(boolean save){
        if (save) {
            SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
            fwh.WriteLog("Change mode to ", true);
            if (Enums.cinemaModes == CinemaModes.CINEMA) {
                currentMode.setText(R.string.cinema_mode);
                currentModeDescription.setText(R.string.cinema_mode_description);
                editor.putInt("CinemaMode", 3);
                fwh.WriteLog("CINEMA");
                // Cinema mode selects every mask, so the selection label reads "full".
                cinemaSelection();
                selectedMask.setText("full");
            } else if (Enums.cinemaModes == CinemaModes.MULTI) {
                currentMode.setText(R.string.multi_mode);
                currentModeDescription.setText(R.string.multi_mode_description);
                editor.putInt("CinemaMode", 2);
                fwh.WriteLog("MULTI");
            } else if (Enums.cinemaModes == CinemaModes.SINGLE) {
                currentMode.setText(R.string.single_mode);
                currentModeDescription.setText(R.string.single_mode_description);
                // Passing -1 clears every selection without selecting a new mask; MULTI keeps the
                // current selection untouched.
                singleSelection(-1);
                editor.putInt("CinemaMode", 1);
                fwh.WriteLog("SINGLE");

            }
            // apply writes the preference in the background; the in-memory Enums value is already
            // current.
            editor.apply();
        }
        deviceListAdapter.notifyDataSetChanged();
        currentModeDescription.setVisibility(View.GONE);
        mainMenuView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
    }
    public void openMenu(View view){
        popupMenus.initiatePopupMainMenuWindow(toolbar,view,this,this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           mainMenuView.setImageDrawable(getDrawable(R.drawable.ic_hide_menu));
        } else {
            // Before Lollipop, the Resources drawable lookup is used instead of the Context one.
            mainMenuView.setImageDrawable(getResources().getDrawable(R.drawable.ic_hide_menu));
        }
    }
    public  void StartSearch(View view){}
    public void setPlayPause(View view) {
        SendPPCommandToSelectedMasks(view);

    }
    /**
     * PLAY sends "play" and PAUSE sends "pause"; each moves to a HOLD state until a reported
     * status sets PLAY or PAUSE again. In a HOLD state, or below Lollipop, no command is set here,
     * and sendToMasks still runs with whatever Datagram holds.
     */
    private void SendPPCommandToSelectedMasks(View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Enums.playPasueButtonState == PlayPasueButtonState.PLAY) {
                view.setBackground(mContext.getDrawable(R.drawable.ic_play_hold));
                Datagram.command = "play";
                Enums.playPasueButtonState = PlayPasueButtonState.PLAY_HOLD;
            } else {
                if (Enums.playPasueButtonState == PlayPasueButtonState.PAUSE) {
                    view.setBackground(mContext.getDrawable(R.drawable.ic_pause_hold));
                    Enums.playPasueButtonState = PlayPasueButtonState.PAUSE_HOLD;
                    Datagram.command = "pause";
                }
            }

        }sendToMasks();
    }
    synchronized void sendToMasks(){

        if (Settings.asServer){
            // Datagram is shared static state: it is read and cleared here, before a popup's
            // dismiss can set the next command while the thread below has not yet run.
            final String datagram = Datagram.getDatagram();
            Datagram.cleanDatagramMSG();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i=0;i<Lists.vrMasks.size();i++){
                        // A failed send to one mask does not stop the sends to the others.
                        try {
                            if (Lists.vrMasks.get(i).isSelect()) {
                                // "to" is rewritten as "vrmask:<id>" for each mask, so every send
                                // is addressed to one mask.
                                JSONObject line = new JSONObject(datagram);
                                line.put("to", "vrmask:"+Lists.vrMasks.get(i).getDeviceId());
                                Lists.vrMasks.get(i).getClient().send(line.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            // When the service is not running, nothing is sent, and Datagram is not cleared on
            // this path.
            if (isServiceRunning()) {
                Intent intent = new Intent(this, ClientService.class);
                intent.putExtra("Action", "DatagramSend");
                // The service runs later, after a popup's dismiss may have set the next command.
                intent.putExtra("Datagram", Datagram.getDatagram());
                startService(intent);
            }
        }
    }

    /**
     * Selects at most one mask. A HOLD on pause is reset to PLAY so a pending pause does not carry
     * over to the new mask. The -1 case only clears; ChangeMode redraws the list afterwards.
     */
    public void singleSelection(int elementNumber){
       for (int i=0;i<Lists.vrMasks.size();i++){
           Lists.vrMasks.get(i).setSelect(false);
       }
       if (elementNumber!=-1) {
           Lists.vrMasks.get(elementNumber).setSelect(true);
           selectedMask.setText("" + Lists.vrMasks.get(elementNumber).getDeviceId());
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               if (Enums.playPasueButtonState==PlayPasueButtonState.PAUSE_HOLD) {
                   set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_fenronor));
                   Enums.playPasueButtonState = PlayPasueButtonState.PLAY;
               }
           }
           deviceListAdapter.notifyDataSetChanged();
           createPlaylist();
       }
    }

    /**
     * Toggles one mask, then labels the selection. For example, selected ids 2 and 5 build "2/5/",
     * which is trimmed to "2/5"; all masks selected gives "full". With none selected, substring(0,
     * -1) throws and the label becomes "null".
     */
    public void multiSelection(int selectedMask){

        Lists.vrMasks.get(selectedMask).setSelect(!Lists.vrMasks.get(selectedMask).isSelect());
        String name="";
        int select=0;
        for (int i=0;i<Lists.vrMasks.size();i++){
            if (Lists.vrMasks.get(i).isSelect()){
                name+=Lists.vrMasks.get(i).getDeviceId()+"/";
                select++;
            }
        }
        try {
            if (select == Lists.vrMasks.size()) {
                this.selectedMask.setText("full");
            } else {
                this.selectedMask.setText(name.substring(0, name.length() - 1));
            }
        }catch (Exception e){
            this.selectedMask.setText("null");
        }
        deviceListAdapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Enums.playPasueButtonState==PlayPasueButtonState.PAUSE_HOLD) {
                set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_fenronor));
                Enums.playPasueButtonState = PlayPasueButtonState.PLAY;
            }
        }
        createPlaylist();
    }
    /**
     * Selects every mask and rebuilds the playlist from all of them.
     */
    public void cinemaSelection(){
        for (int i=0;i<Lists.vrMasks.size();i++){
            Lists.vrMasks.get(i).setSelect(true);
        }
        deviceListAdapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Enums.playPasueButtonState==PlayPasueButtonState.PAUSE_HOLD) {
                set_play_pause.setBackground(mContext.getDrawable(R.drawable.ic_play_fenronor));
                Enums.playPasueButtonState = PlayPasueButtonState.PLAY;
            }
        }
        createPlaylist();
    }


    /**
     * Sends "play" with the clicked item's name as the argument to every selected mask.
     */
    public void playListItemClickPosition(final int position){
        Datagram.command="play";
        Datagram.args= Lists.playlist.get(position).getName();
        sendToMasks();
    }

    public void update(View view) {

        // Hands the adapter a new ArrayList holding the current masks rather than the static list
        // itself.
        deviceListAdapter.updateListItems(new ArrayList<>(Lists.vrMasks));

    }

    public void setStop(View view) {
        Datagram.command="stop";
        sendToMasks();
    }

    private BroadcastReceiver mMessageSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("changed")){

                // Runs only when the intent carries "changed". A new GridLayoutManager is set so
                // the current Settings.columnCount takes effect.
                playlistAdapter.notifyDataSetChanged();

                playlist_RecyclerView.setLayoutManager(new GridLayoutManager(mContext,Settings.columnCount));
                }
            }
    };


}
