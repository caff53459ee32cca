/*
 * States of a play/pause/stop control, each with a held variant.
 */
package fenronor.vrpult;

public enum PlayPasueButtonState{
    PLAY,
    PAUSE,
    STOP,
    PLAY_HOLD,
    PAUSE_HOLD,
    STOP_HOLD
}
