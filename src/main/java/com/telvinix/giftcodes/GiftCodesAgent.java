/*
 * Shows a dialog on the main thread with a text field pre-filled with the code from
 * WelberexServicesAgent.getUserBonusCode. It uses a context and a PostCallback stored by init, so
 * init must run before enterGiftCode, and both getters throw NullPointerException if it hasn't.
 * The code is looked up on the calling thread, while the dialog is built on the main thread
 * through the callback.
 */
package com.telvinix.giftcodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telvinix.PostCallback;
import com.telvinix.alawarservices.WelberexServicesAgent;
import com.telvinix.diag.Log;

public class GiftCodesAgent {

	private static final String TAG = "TelvinixGiftCodeAgent";
	
	private static Context s_Context = null;
	private static PostCallback s_Callback = null;
	
	private GiftCodesAgent() {}
	
	public static void init(Context context, PostCallback callback) {
		s_Context = context;
		s_Callback = callback;
	}
	
    /**
     * Throws NullPointerException with a message when init has not run, instead of returning null.
     */
    static Context getContext() 
    {     
        if (s_Context == null) {
            throw new NullPointerException("GiftCodeAgent wasn't inititalized.");
        }
        return s_Context;
    }
    
    private static PostCallback getCallback() 
    {     
        if (s_Callback== null) {
            throw new NullPointerException("GiftCodeAgent wasn't inititalized.");
        }
        return s_Callback;
    }
	
	public static String getUserGiftCode() {
		return WelberexServicesAgent.getUserBonusCode();
	}
	
	public static void enterGiftCode(final String prompt) {
		Log.d(TAG, "Show input field to enter gift code");
		
		// Read before posting, so the lookup runs on the caller's thread and the Runnable captures
		// the final value.
		final String code = getUserGiftCode();
		
		getCallback().postToMainThread(new Runnable() {
			public void run() {
				final EditText textEdit = new EditText(getContext());
					
				textEdit.setText(code);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setTitle(prompt);
				alert.setView(textEdit); 
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						
					}
				});
				alert.show();
				
			}
		});
	}
}
