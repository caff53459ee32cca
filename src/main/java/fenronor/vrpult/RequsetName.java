package fenronor.vrpult;

/**
 * One value per request kind. The names are used as they stand.
 */
public enum RequsetName {
    CREATE_NEW_LICENSE,
    TEST_SERVER_CONN,
    ACTIVATE_LICENSE,
    CHECKLIC
}
