// Stand-in for the host platform's API: localized strings; this stand-in has one language, the default text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDStringExt(String text, String key, String resource) {
        return text;
    }
}
