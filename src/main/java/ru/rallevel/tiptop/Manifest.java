package ru.rallevel.tiptop;

public final class Manifest {

    /**
     * Permission names here are prefixed with this app's package, ru.rallevel.tiptop.
     */
    public static final class permission {
        /**
          * Permission required to receive C2DM messages
          */

        public static final String C2D_MESSAGE="ru.rallevel.tiptop.permission.C2D_MESSAGE";
    }

}
