/*
 * Thread base that gives subclasses a volatile stop flag, which requestStop sets.
 */
package com.belvilio.android.printphotos;

public class SafeThread extends Thread {
    
    protected volatile boolean stop = false;
    
    public void requestStop() {
        this.stop = true;
    }

}
