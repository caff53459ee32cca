/*
 * Builds the app's drop-down popup menus, each anchored under a toolbar view: a mode picker, a
 * main menu, and language, settings, about and volume submenus reached from it. The field
 * mDropdown holds whichever popup is on screen, and every builder overwrites it, so a click
 * handler's mDropdown.dismiss() closes the window current at click time. Submenu back buttons
 * dismiss first and then rebuild the main menu, so the closing window's dismiss listener runs
 * before the new one exists. Choices are written straight into shared static state in Enums,
 * Settings and Datagram, then MainActivity is called to change mode, rebuild the playlist or run
 * sendToMasks. The about menu can also download an APK in the background to a fixed path and pass
 * it to the system package installer.
 */
package fenronor.vrpult;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Pattern;

public class PopupMenus {

    /**
     * The one popup currently shown. Each initiate method replaces it, and all click and dismiss
     * handlers read this field when they run, not when they were created.
     */
    private PopupWindow mDropdown = null;
    /**
     * Re-fetched from the passed Context on every popup build.
     */
    LayoutInflater mInflater;
    /**
     * Set only by initiatePopupMainMenuWindow and read by onMainMenuDismiss, so the main menu must
     * have been built once before that method runs.
     */
    MainActivity mainActivity;
    /**
     * Target of the update download; set by CheckUpdate and read by its background task and by the
     * install step after it.
     */
    private File saveFile;
    /**
     * String resource ids for the pages of the playlist source pager in the settings menu; index
     * 0, 1 and 2 match the positions used by the switches that map to FILE, MASK and FOLDER.
     */
    private int[] playlist_modes = new int[]{R.string.playlist_from_file,
            R.string.playlist_from_device,
            R.string.playlist_from_folder
    };
    /**
     * Fixed local path the update APK is downloaded to and installed from.
     */
    String localPathToNewVersion = "/storage/emulated/0/vrpult.apk";


    //Метод создает выпадающий список для выбора режима работы пульта
    PopupWindow initiatePopupModesWindow(View pop, Context context, final MainActivity mainActivity) {

        // On any exception the stack trace is printed and the method returns whatever mDropdown
        // already held, which is null if no popup was ever created.
        try {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = mInflater.inflate(R.layout.cinema_mode, null);
            final RelativeLayout firstLayout = layout.findViewById(R.id.first);
            final RelativeLayout secondLayout = layout.findViewById(R.id.second);
            TextView first_button = layout.findViewById(R.id.second_remote_mode);
            TextView first_button_description = layout.findViewById(R.id.second_remote_mode_description);
            TextView second_button = layout.findViewById(R.id.third_remote_mode);
            TextView second_button_description = layout.findViewById(R.id.third_remote_mode_description);

            // The two rows always offer the two modes other than the current one, e.g. in CINEMA
            // they offer MULTI and SINGLE. If the mode matches none of the three branches, no
            // click listeners are attached and the rows keep their layout texts.
            if (Enums.cinemaModes == CinemaModes.CINEMA) {
                first_button.setText(R.string.multi_mode);
                first_button_description.setText(R.string.multi_mode_description);
                second_button.setText(R.string.single_mode);
                second_button_description.setText(R.string.single_mode_description);

                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new mode is stored in the static field before ChangeMode(true) runs,
                        // then the popup is closed, which fires the dismiss listener and so
                        // ChangeMode(false).
                        Enums.cinemaModes = CinemaModes.MULTI;
                        mainActivity.ChangeMode(true);
                        mDropdown.dismiss();
                    }
                });

                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Enums.cinemaModes = CinemaModes.SINGLE;
                        mainActivity.ChangeMode(true);
                        mDropdown.dismiss();
                    }
                });
            } else if (Enums.cinemaModes == CinemaModes.MULTI) {
                first_button.setText(R.string.single_mode);
                first_button_description.setText(R.string.single_mode_description);
                second_button.setText(R.string.cinema_mode);
                second_button_description.setText(R.string.cinema_mode_description);

                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Enums.cinemaModes = CinemaModes.SINGLE;
                        mainActivity.ChangeMode(true);
                        mDropdown.dismiss();
                    }
                });

                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Enums.cinemaModes = CinemaModes.CINEMA;
                        mainActivity.ChangeMode(true);
                        mDropdown.dismiss();
                    }
                });
            } else if (Enums.cinemaModes == CinemaModes.SINGLE) {
                first_button.setText(R.string.multi_mode);
                first_button_description.setText(R.string.multi_mode_description);
                second_button.setText(R.string.cinema_mode);
                second_button_description.setText(R.string.cinema_mode_description);

                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Enums.cinemaModes = CinemaModes.MULTI;
                        mainActivity.ChangeMode(true);
                        mDropdown.dismiss();
                    }
                });

                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Enums.cinemaModes = CinemaModes.CINEMA;
                        mainActivity.ChangeMode(true);
                        mDropdown.dismiss();
                    }
                });
            }

            // Measures the content with no size limits before the window is built around it.
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The last argument makes the popup focusable, so a tap outside closes it and its
            // fields can take keyboard input.
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Shown under the anchor view, shifted 8 pixels down with no horizontal offset.
            mDropdown.showAsDropDown(pop, 0, 8);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Every way of closing this popup, a row click or a tap outside, ends with
                    // ChangeMode(false).
                    mainActivity.ChangeMode(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDropdown;
    }

    PopupWindow initiatePopupMainMenuWindow(final View pop, final View view, final Context context, final MainActivity mainActivity) {
        try {

            // Stores the activity in the field so the dismiss handler can reach it through
            // onMainMenuDismiss.
            this.mainActivity = mainActivity;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = mInflater.inflate(R.layout.main_menu, null);
            View language = layout.findViewById(R.id.start_language_menu);
            View about_app = layout.findViewById(R.id.start_about_menu);
            View run_centrize = layout.findViewById(R.id.run_centrize);
            View start_volume_menu = layout.findViewById(R.id.start_volume_menu);
            View start_settings_menu = layout.findViewById(R.id.start_settings_menu);

            language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first runs onMainMenuDismiss for this window while mDropdown
                    // still points at it; only then is the submenu built and stored in the field.
                    mDropdown.dismiss();
                    initiatePopupLanguageWindow(pop, view, context, mainActivity);
                }
            });

            run_centrize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only Datagram.command is set here; Datagram.args keeps whatever the last
                    // command left in it.
                    Datagram.command = "tocenter";
                    mainActivity.sendToMasks();
                    mDropdown.dismiss();
                }
            });

            start_volume_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDropdown.dismiss();
                    initiatePopupVolumeAppWindow(pop, view, context, mainActivity);
                }
            });

            about_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDropdown.dismiss();
                    initiatePopupAboutAppWindow(pop, view, context, mainActivity);
                }
            });

            start_settings_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDropdown.dismiss();
                    initiatePopupSettingsWindow(pop, view, context, mainActivity);
                }
            });

            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mDropdown.showAsDropDown(pop, 0, 8);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the main menu in any way, including by opening a submenu from it,
                    // restores the toolbar icon and rebuilds the playlist.
                    onMainMenuDismiss(view, context);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDropdown;
    }

    /**
     * Resets the anchor icon to the settings drawable and calls createPlaylist. The view must be
     * an ImageView; the cast runs in the dismiss callback, outside any try block.
     */
    void onMainMenuDismiss(View view, Context context) {
        // Context.getDrawable exists from API 21; older versions fall back to the Resources call.
        if (Build.VERSION.SDK_INT >= 21){
            ImageView icon = (ImageView) view;
            icon.setImageDrawable(context.getDrawable(R.drawable.ic_settings_black_24dp));
        }
        else{
            //noinspection deprecation
            ((ImageView) view).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_settings_black_24dp));
        }
        // Uses the field, not a parameter, so it relies on initiatePopupMainMenuWindow having set
        // mainActivity.
        mainActivity.createPlaylist();
    }


    public PopupWindow initiatePopupLanguageWindow(final View pop, final View view, final Context context, final MainActivity mainActivity) {

        try {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = mInflater.inflate(R.layout.language_menu, null);
            View back = layout.findViewById(R.id.back_language_menu);

            // The language layout wires only a back button here; it closes this popup and reopens
            // the main menu.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDropdown.dismiss();
                    initiatePopupMainMenuWindow(pop, view, context, mainActivity);
                }
            });

            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mDropdown.showAsDropDown(pop, 0, 8);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mainActivity.ChangeMode(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDropdown;
    }

    public PopupWindow initiatePopupSettingsWindow(final View pop, final View view, final Context context, final MainActivity mainActivity) {

        try {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = mInflater.inflate(R.layout.settings_menu, null);
            // The settings layout reuses the back_language_menu id for its back button.
            View back = layout.findViewById(R.id.back_language_menu);
            final EditText pult_name = layout.findViewById(R.id.pult_name);
            final EditText column_count = layout.findViewById(R.id.column_count);
            final CheckBox is_server = layout.findViewById(R.id.is_server);
            final SeekBar text_size = layout.findViewById(R.id.text_size);
            final ViewPager playlist_source = layout.findViewById(R.id.playlist_source);

            // The pager's current page is set at 271 before the page listener is attached at 285,
            // so the initial selection does not write Enums.playlistSource back.
            TextViewPagerAdapter adapter = new TextViewPagerAdapter(context, playlist_modes);
            playlist_source.setAdapter(adapter);// устанавливаем адаптер данных
            // This switch and the one in onPageSelected must stay in step: FILE 0, MASK 1, FOLDER
            // 2, SERVER 3.
            switch (Enums.playlistSource){
                case FILE:
                    playlist_source.setCurrentItem(0);
                    break;
                case MASK:
                    playlist_source.setCurrentItem(1);
                    break;
                case FOLDER:
                    playlist_source.setCurrentItem(2);
                    break;
                case SERVER:
                    playlist_source.setCurrentItem(3);
                    break;
            }
            playlist_source.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Swiping the pager writes the new source immediately; a position outside 0 to
                    // 3 leaves it unchanged.
                    switch (position){
                        case 0:
                            Enums.playlistSource = PlaylistSource.FILE;
                            break;
                        case 1:
                            Enums.playlistSource = PlaylistSource.MASK;
                            break;
                        case 2:
                            Enums.playlistSource = PlaylistSource.FOLDER;
                            break;
                        case 3:
                            Enums.playlistSource = PlaylistSource.SERVER;
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Fields are filled before their listeners are attached below, so this setText does
            // not fire the TextWatcher and setProgress does not call changeTextSize.
            pult_name.setText(Settings.pultName);
            column_count.setText(Settings.columnCount + "");

            is_server.setChecked(Settings.asServer);
            text_size.setProgress(Settings.playlistSize);

            // Finishing the column count entry undoes the hiding done in beforeTextChanged.
            column_count.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts the Done or Search keyboard action, or an Enter key press; for a
                    // hardware key only the ACTION_DOWN event counts.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        // Shift+Enter is not treated as finishing, and the event is passed on.
                        if (event == null || !event.isShiftPressed()) {
                            // The root of settings_menu must be a ViewGroup. Visibility is
                            // restored on two levels only: the root's direct children and the
                            // children of the items group.
                            ViewGroup group = (ViewGroup)layout;
                            for (int i = 0; i < group.getChildCount(); i++) {
                                View view = group.getChildAt(i);
                                view.setVisibility(View.VISIBLE);
                            }
                            ViewGroup item_group = layout.findViewById(R.id.items);
                            // Returns the background to white, replacing the transparent one set
                            // while editing.
                            layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                            int i = 0;
                            for(;i < item_group.getChildCount(); i++){
                                View view = item_group.getChildAt(i);
                                view.setVisibility(View.VISIBLE);
                            }
                            // the user is done typing.
                            return true; // consume.
                        }
                    }
                    return false; // pass on to other listeners.
                }
            });

            // Any edit hides the rest of the menu and applies a non-empty value to the column
            // count at once.
            column_count.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // while typing, only the column count field stays visible
                    ViewGroup group = (ViewGroup)layout;
                    // A transparent background lets the screen behind show through while the value
                    // changes.
                    layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View view = group.getChildAt(i);

                        // A child stays visible only if its id is column_count,
                        // column_count_layout or items; the same test is then used for the
                        // children of items.
                        if(view.getId() != R.id.column_count &&
                                view.getId() != R.id.column_count_layout &&
                                view.getId() != R.id.items){
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                    ViewGroup item_group = layout.findViewById(R.id.items);
                    for (int i = 0; i < item_group.getChildCount(); i++) {
                        View view = item_group.getChildAt(i);

                        if(view.getId() != R.id.column_count &&
                                view.getId() != R.id.column_count_layout &&
                                view.getId() != R.id.items){
                            view.setVisibility(View.INVISIBLE);
                        }
                    }

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {
                        // Empty text is skipped; text such as 12 calls changeColumnCount with 12.
                        // Text that Integer.valueOf rejects, for example a lone minus sign or a
                        // number beyond int range, throws and is silently ignored.
                        if(!s.toString().equals(""))
                            Settings.changeColumnCount(context, Integer.valueOf(s.toString()));
                    }
                    catch (Exception e){}

                }

                @Override
                public void afterTextChanged(Editable s) {


                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds the playlist before the main menu opens again; the dismiss handler
                    // for this window also runs on dismiss().
                    mDropdown.dismiss();
                    mainActivity.createPlaylist();
                    initiatePopupMainMenuWindow(pop, view, context, mainActivity);
                }
            });

            text_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Called for every progress step while dragging, so the text size follows the
                    // bar live.
                    Settings.changeTextSize(progress, context);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    // while dragging, only the text size bar stays visible
                    ViewGroup group = (ViewGroup)layout;
                    // Same hiding pass as for the column field, keeping text_size,
                    // text_size_layout and items visible.
                    layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View view = group.getChildAt(i);

                        if(view.getId() != R.id.text_size &&
                                view.getId() != R.id.text_size_layout &&
                                view.getId() != R.id.items){
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                    ViewGroup item_group = layout.findViewById(R.id.items);
                    for (int i = 0; i < item_group.getChildCount(); i++) {
                        View view = item_group.getChildAt(i);

                        if(view.getId() != R.id.text_size &&
                                view.getId() != R.id.text_size_layout &&
                                view.getId() != R.id.items){
                            view.setVisibility(View.INVISIBLE);
                        }
                    }


                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the bar restores all hidden views and the white background, just
                    // as finishing the column entry does.
                    ViewGroup group = (ViewGroup)layout;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View view = group.getChildAt(i);
                        view.setVisibility(View.VISIBLE);
                    }
                    ViewGroup item_group = layout.findViewById(R.id.items);
                    layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                    int i = 0;
                    for(;i < item_group.getChildCount(); i++){
                        View view = item_group.getChildAt(i);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });

            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mDropdown.showAsDropDown(pop, 0, 8);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // On close the field values are copied into Settings; an empty column field
                    // keeps the previous Settings.columnCount.
                    Settings.pultName = pult_name.getText().toString();
                    String columns = column_count.getText().toString();
                    if (!columns.equals(""))
                        Settings.columnCount = Integer.valueOf(columns);
                    Settings.playlistSize = text_size.getProgress();
                    mainActivity.ChangeMode(false);
                    mainActivity.createPlaylist();

                    // Switching server mode finishes the activity and starts a new MainActivity
                    // from this context; an unchanged checkbox does neither.
                    if (Settings.asServer != is_server.isChecked()){
                        Settings.asServer = is_server.isChecked();
                        mainActivity.finish();

                        context.startActivity(new Intent(context, MainActivity.class));
                    }

                    // Runs after any restart has been requested, so the new server flag is saved
                    // in either case.
                    Settings.saveSettings(context);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDropdown;
    }

    public PopupWindow initiatePopupAboutAppWindow(final View pop, final View view, final Context context, final MainActivity mainActivity) {
        try {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = mInflater.inflate(R.layout.about_menu, null);
            final View back = layout.findViewById(R.id.back_language_menu);
            final TextView code_version = layout.findViewById(R.id.code_version);
            final TextView device_limit = layout.findViewById(R.id.device_limit);
            final TextView mail_support = layout.findViewById(R.id.mail_support);
            final TextView launch_count = layout.findViewById(R.id.launch_count);

            // The version text is also the tap target that starts CheckUpdate.
            code_version.setText(FTPClients.ThisVersion);
            device_limit.setText(License.getInstance(context).getDeviceSupportCount() + "");
            // Run count is read from the AppStatistic preferences, defaulting to 1 when no value
            // is stored.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AppStatistic", 0);
            int countRun = sharedPreferences.getInt("RunCount", 1);
            int passwordInterval = License.getInstance(context).getPasswordInterval();
            // Shows how many launches remain before the count passes the next multiple of the
            // interval. With interval 5 and count 7: (7/5 + 1) * 5 - 7 = 2 * 5 - 7 = 3. At an
            // exact multiple such as 10 it shows a full 5.
            launch_count.setText(((countRun / passwordInterval + 1) * passwordInterval - countRun) + "");

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDropdown.dismiss();
                    initiatePopupMainMenuWindow(pop, view, context, mainActivity);
                }
            });

            mail_support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends to the address shown in the mail_support view, with subject Report and
                    // an empty body, through a chooser so the user picks the app.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mail_support.getText().toString()});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Report");
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    context.startActivity(Intent.createChooser(i, ""));
                }
            });

            code_version.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckUpdate(context);

                }
            });


            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mDropdown.showAsDropDown(pop, 0, 8);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mainActivity.ChangeMode(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDropdown;
    }

    /**
     * Starts the update: a toast on the UI thread, then a background download of the release APK
     * to localPathToNewVersion, then the install step back on the UI thread if the download
     * reported success.
     */
    public void CheckUpdate(final Context context) {
        saveFile = new File(localPathToNewVersion);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                Toast.makeText(context, "Start downloading", Toast.LENGTH_LONG).show();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Removes a file left by an earlier run so the download starts on an empty
                    // path.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }

                    // Local path first, remote FTP path second; the result of Download() becomes
                    // the task's result.
                    FTPClients ftpClient = new FTPClients(localPathToNewVersion, "/FENRONOR/vrpult_releases/vrpult.apk");
                    return ftpClient.Download();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception in the download path is printed and counted as a failed download.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                // A failed download is told as such, and nothing is installed.
                if (!downloaded) {
                    Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(context, "done", Toast.LENGTH_LONG).show();
                // Only reached after a successful download; install_apk's own result is not
                // checked.
                install_apk(context, saveFile);
                Toast.makeText(context, "done", Toast.LENGTH_LONG).show();

                super.onPostExecute(downloaded);
            }
        }.execute();

    }
    /**
     * Returns true only when an install activity was started: the file must be non-null, exist and
     * end in the apk extension. Any exception is printed and gives false.
     */
    boolean install_apk(Context context, File filename ){

        boolean ret_val = false;
        try{
            if (filename != null && filename.exists()) {
                // split takes a regular expression, so the dot is quoted; an unquoted dot matches
                // every character, the array comes back empty and index length - 1 becomes -1. For
                // vrpult.apk the parts are vrpult and apk.
                String[] packageArray = filename.getName().split(Pattern.quote("."));
                // A name with no dot gives a one-element array, so the whole name is compared. The
                // comparison is case-sensitive, so a name ending in .APK is refused.
                String extension = packageArray[packageArray.length - 1];
                if(extension.equals("apk")){
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // On N and later the file is passed through the FileProvider
                        Uri fileUri = getFileUri(context, filename);
                        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(fileUri,"application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                        ret_val = true;

                    } else{
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(filename), "application/vnd.android.package-archive");
                        // Below N the plain file URI is used, with FLAG_ACTIVITY_NEW_TASK so the
                        // activity can start from a non-activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        ret_val = true;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return ret_val;
    }

    Uri getFileUri(Context context, File filename)
    {
        // The authority is the app's package name plus .fileprovider; FileProvider throws if no
        // provider with that authority is declared or if its paths do not cover the file.
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(context, authority, filename  );
    }

    /**
     * Volume popup: six preset labels and a seek bar, each sending a volume command with a percent
     * value.
     */
    public PopupWindow initiatePopupVolumeAppWindow(final View pop, final View view, final Context context, final MainActivity mainActivity) {
        try {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = mInflater.inflate(R.layout.volume_menu, null);
            final View back = layout.findViewById(R.id.back_language_menu);
            final SeekBar seekBar = layout.findViewById(R.id.volume);
            final TextView procent_text = layout.findViewById(R.id.procent_text);

            TextView volume_null_percent = layout.findViewById(R.id.volume_null_percent);
            TextView volume_ten_percent = layout.findViewById(R.id.volume_ten_percent);
            TextView volume_thirty_percent = layout.findViewById(R.id.volume_thirty_percent);
            TextView volume_fifty_percent = layout.findViewById(R.id.volume_fifty_percent);
            TextView volume_seventy_percent = layout.findViewById(R.id.volume_seventy_percent);
            TextView volume_ninety_percent = layout.findViewById(R.id.volume_ninety_percent);

            volume_null_percent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The command and argument are written to the shared Datagram fields first,
                    // and only then is sendToMasks called; the bar and label are then moved to
                    // match.
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(0);
                    mainActivity.sendToMasks();
                    // setProgress also fires onProgressChanged, which writes the same label text
                    // again.
                    seekBar.setProgress(0);
                    procent_text.setText("0%");
                }
            });
            volume_ten_percent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(10);
                    mainActivity.sendToMasks();
                    seekBar.setProgress(10);
                    procent_text.setText("10%");
                }
            });
            volume_thirty_percent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(30);
                    mainActivity.sendToMasks();
                    seekBar.setProgress(30);
                    procent_text.setText("30%");
                }
            });
            volume_fifty_percent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(50);
                    mainActivity.sendToMasks();
                    seekBar.setProgress(50);
                    procent_text.setText("50%");
                }
            });
            volume_seventy_percent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(70);
                    mainActivity.sendToMasks();
                    seekBar.setProgress(70);
                    procent_text.setText("70%");
                }
            });
            volume_ninety_percent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(90);
                    mainActivity.sendToMasks();
                    seekBar.setProgress(90);
                    procent_text.setText("90%");
                }
            });



            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only updates the label while moving; nothing is sent until the drag ends.
                    procent_text.setText(seekBar.getProgress() + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Sends one volume command when the finger lifts, using the final progress, so
                    // a drag does not send a command per step.
                    Datagram.command = "volume";
                    Datagram.args = String.valueOf(seekBar.getProgress());
                    mainActivity.sendToMasks();
                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes this popup first, running its dismiss handler, before the main menu
                    // is built and stored in mDropdown.
                    mDropdown.dismiss();
                    initiatePopupMainMenuWindow(pop, view, context, mainActivity);
                }
            });

            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mDropdown.showAsDropDown(pop, 0, 8);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mainActivity.ChangeMode(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDropdown;
    }
}
