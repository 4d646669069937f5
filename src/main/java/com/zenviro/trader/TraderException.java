/*
 * Checked exception that can carry an Android string resource id for a user-facing message,
 * alongside the usual detail text or cause.
 */
package com.zenviro.trader;

public class TraderException extends Exception {
	
	private static final long serialVersionUID = -469332393917278921L;
	
	/**
	 * Stays -1 unless a constructor taking StringId was used; otherwise it holds the id that was
	 * passed in.
	 */
	private int mMessageStringId = -1;

    public TraderException(String detailMessage) {
        super(detailMessage);
    }   
    public TraderException(String detailMessage,int StringId) {
        super(detailMessage);
        mMessageStringId = StringId;
    }    
    public TraderException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    public TraderException(Throwable throwable) {
        super(throwable);
    }
    public TraderException(Throwable throwable,int StringId) {
        super(throwable);
        mMessageStringId = StringId;
    }
    
    public int getMessageStringId(){
	return mMessageStringId;
    }
}
