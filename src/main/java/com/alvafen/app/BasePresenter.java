/*
 * Presenter contract: takes a view of type T through setView and has a start entry point.
 */
package com.alvafen.app;

public interface BasePresenter<T> {


    void setView(T presenter);
    void start();

}
