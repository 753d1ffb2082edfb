/*
 * Refreshes the given TabIndicatorView whenever any message arrives, ignoring the message's
 * contents; with a null indicator every message does nothing.
 */
package cn.taldabex.defineview;

import android.os.Handler;
import android.os.Message;

class TabIndicatorHandler extends Handler{

	private TabIndicatorView tabIndicator;
	public TabIndicatorHandler(TabIndicatorView tabIndicator){
		this.tabIndicator=tabIndicator;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if(tabIndicator!=null){
			tabIndicator.refresh(); 
		}
	}
	
}
