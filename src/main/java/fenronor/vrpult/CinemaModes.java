package fenronor.vrpult;

/**
 * How a tap on a mask changes the selection: SINGLE selects only it, MULTI toggles it, CINEMA
 * keeps every mask selected.
 */
public enum CinemaModes {
    SINGLE,
    MULTI,
    CINEMA
}
