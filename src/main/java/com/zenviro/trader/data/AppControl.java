/*
 * Stores one process-wide app state code, normally one of the APP_ constants. Reads and writes
 * both lock the same object, so threads see each other's latest value.
 */
package com.zenviro.trader.data;

public class AppControl {
    public final static int APP_NORMAL = 0;
    public final static int APP_EXIT = 1;
    public final static int APP_PENDING_EXIT = 2;
    public final static int APP_PENGING_RELOGIN = 3;
    public final static int APP_PENGING_CHANGE_USER = 4;


    private static int AppState = APP_NORMAL;
    /**
     * This zero-length array exists only to be locked on.
     */
    private static byte[] fs = new byte[0];

    public static int getAppState(){
    	synchronized(fs){
    		return AppState;
    	}
    }
    public static void setAppState(int appState){
    	synchronized(fs){
    		AppState = appState;
    	}
    }
}
