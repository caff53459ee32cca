package fenronor.vrpult;

/**
 * This class has no members and carries no state.
 */
public class ServerMode {
}
