/*
 * A loading dialog that shows a fixed progress layout in the given theme and cannot be dismissed
 * by touching outside it. Its content view is inflated in onCreate, so it exists only once the
 * dialog is first shown.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cn.taldabex.bbsclient.R;

public class LoadingDialog extends Dialog {

    private Activity activity;
    public LoadingDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity=activity;
        disableOutsideCancel();
        
        
    }
    
    private void disableOutsideCancel(){
    	this.setCanceledOnTouchOutside(false);
  
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
   
    	View rootView=LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog_loading, null);
    	setContentView(rootView);
    }
}
