/*
 * Exposes one permission name as a compile-time string constant.
 */
package ru.yandex.yandexmapkit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.rallevel.tiptop.permission.C2D_MESSAGE";
    }
}
