/*
 * Network role read by MainActivity: SERVER polls masks directly, CLIENT uses ClientService.
 */
package fenronor.vrpult;

public enum  NetworkState{
    SERVER,
    CLIENT
}
