/*
 * Stand-in for the DSBridge library (wendu.dsbridge), which no package registry serves: a small
 * replacement written for this project, with only the members the app calls.
 */
package wendu.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}
