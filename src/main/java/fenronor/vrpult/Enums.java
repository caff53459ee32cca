/*
 * Static mutable state shared across the process: the cinema mode, playlist source, network role
 * and play button state, each with its starting value.
 */
package fenronor.vrpult;

public class Enums {
    //начальный переменные Enums
    static CinemaModes cinemaModes = CinemaModes.CINEMA;
    static PlaylistSource playlistSource = PlaylistSource.FOLDER;
    static NetworkState networkState = NetworkState.CLIENT;
    static PlayPasueButtonState playPasueButtonState = PlayPasueButtonState.PLAY;
}
