package fenronor.vrpult;

/**
 * Settings stores these as fixed ints, 0 to 3, not as ordinals.
 */
public enum PlaylistSource {
    FOLDER,
    MASK,
    SERVER,
    FILE
}
