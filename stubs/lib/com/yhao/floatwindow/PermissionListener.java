/*
 * Stand-in for the FloatWindow library (com.yhao.floatwindow), which no package registry serves:
 * a small replacement written for this project, with only the members the app calls.
 */
package com.yhao.floatwindow;

public interface PermissionListener {
    void onSuccess();

    void onFail();
}
