/*
 * Resolves resource ids at run time by name and type in the host app's package. It uses the
 * context saved by Galvano.initialize, so that must have run first.
 */
package com.galvano.platform;

/**
 * Resource ids looked up by name in the host app's package.
 */
public class JR {

    private static int get(String name, String type) {
        // getIdentifier returns 0 for a name it cannot find, so callers get 0 rather than an
        // exception; JR.id("joyple_login_guest_area") gives the guest button's id.
        return Galvano.getStaticContext().getResources().getIdentifier(name, type, Galvano.getStaticContext().getPackageName());
    }

    public static int layout(String name) {
        return get(name, "layout");
    }

    public static int id(String name) {
        return get(name, "id");
    }

    public static int string(String name) {
        return get(name, "string");
    }

    public static int color(String name) {
        return get(name, "color");
    }

    public static int dimen(String name) {
        return get(name, "dimen");
    }

    public static int drawable(String name) {
        return get(name, "drawable");
    }

    public static int anim(String name) {
        return get(name, "anim");
    }

    public static int bool(String name) {
        return get(name, "bool");
    }
}
