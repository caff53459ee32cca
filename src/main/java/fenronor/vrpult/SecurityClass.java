package fenronor.vrpult;

/**
 * Both fields are static and shared by the whole process. The check starts disabled.
 */
public class SecurityClass {

    //ключ к которому мы привязываемся
    static String versionFor = "";
    // флаг что нужно искать этот ключ, расматривать иллишь данное устройсво
    static boolean checkVersionsFor = false;


}
