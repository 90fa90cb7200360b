/*
 * Lets each screen supply its own title string through getTitle.
 */
package ru.rallevel.tiptop.fragments;

public interface IFragment {
    public abstract String getTitle();
}
