/*
 * Stand-in for the FloatWindow library (com.yhao.floatwindow), which no package registry serves:
 * a small replacement written for this project, with only the members the app calls.
 */
package com.yhao.floatwindow;

public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
