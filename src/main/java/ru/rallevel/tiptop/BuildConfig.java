package ru.rallevel.tiptop;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
