package net.dorlavio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
