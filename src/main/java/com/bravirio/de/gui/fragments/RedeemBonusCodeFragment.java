/*
 * Lets the user enter a voucher code and redeem it. A tap on send checks the connection and a
 * length of 4 to 50, then starts RedeemVoucherTask in the background. Every onResume starts
 * AutoRedeemingVoucherListTask to decide whether the top-up card is shown. Both tasks report back
 * through RedeemHandler: msg.what is an EventCode and msg.obj holds the response, request or
 * exception. The handler hides the wait overlay and clears the sending flag, then shows dialogs,
 * reveals the top-up card or opens the account-locked screen. The fields paused and sending are
 * shared between the click path, the lifecycle methods and the handler.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import com.bravirio.de.utils.Helpers;
import androidx.fragment.app.Fragment;

import com.bravirio.de.api.request.GetAccountCreditBuilder;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetAutoRedeemingVoucherListRequest;
import com.bravirio.de.api.request.RedeemVoucherRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.json.entities.APIErrorEntry;
import com.bravirio.de.json.entities.GetAutoRedeemingVoucherList;
import com.bravirio.de.json.entities.RedeemAVoucher;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.tasks2.AutoRedeemingVoucherListTask;
import com.bravirio.de.tasks2.CreditReadTask;
import com.bravirio.de.tasks2.RedeemVoucherTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.BonusStore;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.MaterialEditText;

import java.lang.ref.WeakReference;

public class RedeemBonusCodeFragment extends Fragment implements OnClickListener, TextWatcher {
	
	private static final String TAG = RedeemBonusCodeFragment.class.getName();
	
	/**
	 * Taken in onCreate and used afterwards for dialogs, resources and the application context
	 * given to every task.
	 */
	private Activity activity;
	private View rootView;
	private CardView topupCard; 
	private RelativeLayout waitLayout;
	private MaterialEditText codeInput;
	/**
	 * The last submitted code, kept so the handler can save it in BonusStore after a top-up bonus
	 * succeeds.
	 */
	private String redeemCode;
	/**
	 * True between onPause and onResume; while true the handler shows no dialog and does not touch
	 * the input after a redeem result.
	 */
	private boolean paused;
	
	/**
	 * Blocks a second submit while a request runs: it is set when the redeem task starts and
	 * cleared by the handler on any message with a non-negative what.
	 */
	private boolean sending = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		paused = false;
		
		// This runs on every resume, not just the first, so the card state is refreshed each time
		// the screen comes back.
		GetAutoRedeemingVoucherListRequest request = new GetAutoRedeemingVoucherListRequest(activity.getApplicationContext());
		new AutoRedeemingVoucherListTask(handler, request, activity.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.activity_redeem_bonus_code, container, false);
		
		ActivityUtils.setupToolbar(activity, R.string.payment_redeem, rootView, null);
		
		waitLayout = rootView.findViewById(R.id.rlWait);
		// The overlay stays hidden until a redeem request is started and is hidden again by the
		// handler.
		waitLayout.setVisibility(View.GONE);
		
		codeInput = rootView.findViewById(R.id.etCode);
		// Registering this fragment as watcher makes afterTextChanged clear any error shown on the
		// field as soon as the user edits it.
		codeInput.addTextWatcher(this);
		
		topupCard = rootView.findViewById(R.id.cvTopup);
		
	    Button sendButton = rootView.findViewById(R.id.btSend);
	    sendButton.setOnClickListener(this);
	    
	    Button topupButton = rootView.findViewById(R.id.btTopup);
	    topupButton.setOnClickListener(this);
	    
	    // setStateListAnimator and setElevation are only available from Lollipop (API 21), so
	    // older devices keep the plain buttons.
	    if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
			
	    	//State list animator from XML
	    	sendButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
	    	sendButton.setElevation(getResources().getInteger(R.integer.elevationFab));
	    	
	    	topupButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
	    	topupButton.setElevation(getResources().getInteger(R.integer.elevationFab));
		}
		
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		
        super.onActivityCreated(savedInstanceState);
        
        Bundle extras;
        
        try {
        	
        	// With no arguments getArguments returns null and getString throws; the catch below
        	// treats that the same as a missing code.
        	extras = getArguments();
        	String bonusCode = extras.getString(IntentExtra.BONUS_CODE.toString());
        	if (Helpers.isNotEmpty(bonusCode)) {
        		
        		codeInput.setText(bonusCode);
            }
        }
        catch (Exception e) {
        	
        	// no bonus code to prefill
        }
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
	     
	     case R.id.btTopup:
	    	 
	         Intent intent = new Intent(getActivity(), PurchaseSelection.class);
	         startActivity(intent);
	         break;
	     case R.id.btSend:
	    	 
	    	 // Taps while a request is pending do nothing, so the same code is not sent twice.
	    	 if (!sending) {
	    		 
	    		 if (!AppUtils.isNetworkConnected(activity.getApplicationContext())) {
	    			 
	    			NetworkSettingsDialog networkDialog = new NetworkSettingsDialog(activity, R.string.network_message, R.string.network_btn_ok_settings);
	                networkDialog.build();
	                networkDialog.show();
	    			
	    		 }
	    		 else {
	    			 
	    			 redeemCode = codeInput.getText().toString();
		    		 
		    		 // An empty field gets redeem_error5, and a length outside the allowed range
		    		 // gets redeem_error.
		    		 if (Helpers.isNotEmpty(redeemCode)) {
			    		 
			    		 // Allows 4 to 50 characters: "ABC" (3) is rejected, a 4-character code is
			    		 // sent, and 51 characters are rejected.
			    		 if(redeemCode.length() > 3 && redeemCode.length() < 51) {
		  				  
							  waitLayout.setVisibility(View.VISIBLE);
							  // The flag is set before the task starts, so a fast second tap is
							  // already blocked.
							  sending = true;
							  AppUtils.hideKeyboard(activity.getApplicationContext(), codeInput);
							  
							  RedeemVoucherRequest request = new RedeemVoucherRequest(activity.getApplicationContext());
							  request.voucherCode = redeemCode;
							  new RedeemVoucherTask(handler, request, activity.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    		 }
			    		 else codeInput.setError(activity.getResources().getString(R.string.redeem_error));
		    		 }
		    		 else codeInput.setError(activity.getResources().getString(R.string.redeem_error5));
	    		 }
	    	 }
	         
	    	 break;
	     }
	}
	
	/**
     * Handles network response messages
     */
    
    RedeemHandler handler = new RedeemHandler(this);
 
    /**
     * It is static and holds the fragment only through a WeakReference, so a pending message does
     * not keep a destroyed fragment alive. Once the fragment is collected, get() returns null and
     * the message is dropped.
     */
    static class RedeemHandler extends Handler {
    	
    	WeakReference<RedeemBonusCodeFragment> fragmentRef;
    	
    	RedeemHandler(RedeemBonusCodeFragment mainActivity) { 
    		
    		fragmentRef = new WeakReference<>(mainActivity);
        }
    	
        @Override
        public void handleMessage(Message msg) {
        	
        	final RedeemBonusCodeFragment fragment = fragmentRef.get();
        	
        	// Messages with a negative what are ignored and leave the wait overlay and the sending
        	// flag as they are.
        	if (Helpers.isNonNegative(msg.what) && fragment != null) {

        		EventCode resultCode = EventCode.fromCode(msg.what);
				final String methodTag = TAG;
				String message;
				ErrorDialog dialog;
	           
	            message = "HANDLER MESSAGE RECEIVED: " + resultCode;
	            
	            // This happens for every handled event, including the voucher-list result, before
	            // the switch looks at the code.
	            fragment.waitLayout.setVisibility(View.GONE);
	            
	            fragment.sending = false;
	            
	            boolean found;
	            
	            switch(resultCode) {
	            
	                case REDEEM_BONUS_CODE_OK: 
	                	
	                	if (fragment.activity != null) {
	                		
	                		if (!fragment.paused) {
		                		
		                		RedeemAVoucher redeemResponse = (RedeemAVoucher)msg.obj;

		                		// A result of type "added_topup_bonus" refreshes account data in
		                		// the background, reveals the top-up card and stores the code. Any
		                		// other success shows redeem_success and re-reads the credit. In
		                		// both cases the input is then cleared.
		                		if (redeemResponse != null && redeemResponse.getVoucherResult() != null && Helpers.isNotEmpty(redeemResponse.getVoucherResult().getType()) && "added_topup_bonus".equalsIgnoreCase(redeemResponse.getVoucherResult().getType())) {
		                			
		                			AccountDataTask accountTask = new AccountDataTask(null, new GetAccountDataRequest(fragment.activity.getApplicationContext()), fragment.activity.getApplicationContext(), false, false, false);
		                			accountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		                			
		                			showTopupCard(fragment);
		                			BonusStore.getInstance(fragment.activity).setBonus(fragment.redeemCode);

		                		} else {

			                		dialog = new ErrorDialog(fragment.activity, fragment.activity.getResources().getString(R.string.redeem_success));
			                		dialog.buildDialog();
			                		dialog.show();
				                		
			                		CreditReadTask creditTask = new CreditReadTask(null, new GetAccountCreditBuilder(fragment.activity.getApplicationContext()), fragment.activity.getApplicationContext(), false);
			                		creditTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		                		}
		                		fragment.codeInput.setText("");
	                		}
	                	}
	                	break;
	                
	                case REDEEM_BONUS_CODE_NOK:
	                    
	                	// Starts from the generic redeem_error4. If handleSessionError returns
	                	// true, or there is no exception, no dialog is shown.
	                	Exception exception = (Exception)msg.obj;
	                	int error = R.string.redeem_error4;
	                	
	                	if (exception != null && !Helpers.handleSessionError(fragment.activity.getApplicationContext(), exception, true)) {
	                 		
	                 		if (Helpers.isApiError(exception)) {
	                 			
	                 			switch (((ApiException)exception).getCode()) {
	                 				
	                 				// Response 409
	                 		        case 409:

										// For 409 the first error entry's message picks the text,
										// for example "expired" gives redeem_error2. An unknown or
										// missing message keeps redeem_error4.
										if (Helpers.isNotEmptyList(((ApiException)exception).getErrors()) && Helpers.isNotEmpty(((APIErrorEntry)((ApiException)exception).getErrors().get(0)).getMessage())) {

											String errorMessage = ((APIErrorEntry)((ApiException)exception).getErrors().get(0)).getMessage();

											if (Helpers.equal(errorMessage, "already_redeemed"))
												error = R.string.redeem_error1;

											else if (Helpers.equal(errorMessage, "expired"))
												error = R.string.redeem_error2;

											else if (Helpers.equal(errorMessage, "redeemed_too_many"))
												error = R.string.redeem_error3;
										}
	                 		        	break;
	                 			    
	                 		        // Response 422
	                 		        case 422:
	                		        
	                 		        	// A 422 response is reported with the same text as a code
	                 		        	// of wrong length.
	                 		        	error = R.string.redeem_error;
	                		        	break;
	                		        	
	                		    // Response 423
	                 		        case 423:
	                 		        
		                		        // A 423 response saves the locked flag, opens
		                		        // AccountLocked and finishes the activity. The return
		                		        // skips the error dialog below.
		                		        AppPreferences.setAccountLocked(fragment.activity.getApplicationContext(), true);
		                				
		                				Intent intent = new Intent(fragment.activity.getApplicationContext(), AccountLocked.class);
		                				fragment.activity.startActivity(intent);
		                				fragment.activity.finish();
		                				
		                				return;

	                 		        default:
	                		
	                 			}
	                 		}
	                 		
	                 		if (fragment.activity != null) {
	                 			
	                 			if (!fragment.paused) {
	                 				
	                 				dialog = new ErrorDialog(fragment.activity, error);
	                 				dialog.buildDialog();
	                 				dialog.show();
	                 			}
	                 		}
	                 	}
	                	break;
	                
	                case GET_AUTO_REDEEMING_VOUCHER_LIST_OK:
	                	
	                	// For this event msg.obj is the request object itself, and its vouchers
	                	// field holds the parsed list.
	                	GetAutoRedeemingVoucherListRequest request = (GetAutoRedeemingVoucherListRequest)msg.obj;
	                	found = false;
	                	
	                	if (request != null) {
	                		
	                		if (Helpers.isNotEmptyList(request.vouchers)) {
	                			
	                			for (GetAutoRedeemingVoucherList response : request.vouchers) {
	                				
	                				// A voucher counts only if validTo is present and parses to a
	                				// time after now; the first such voucher ends the search.
	                				if (response.getVoucher() != null && Helpers.isNotEmpty(response.getVoucher().getValidTo())
										    && AppUtils.parseIsoToMillis(response.getVoucher().getValidTo()) > System.currentTimeMillis()) {
	                					
	                					found = true;
	                					break;
	                				}
	                			}
	                		}
	                		if (found) {
	                			
	                			showTopupCard(fragment);
	                				
	                			return;
	                		}
	                	}
	                	
	                	// Reached when the request is null, the list is empty or every voucher has
	                	// expired, so an earlier card is hidden again.
	                	fragment.topupCard.setVisibility(View.GONE);
	            }
	        }
	    }
    }
    
    /**
     * Animates only when the card is currently GONE, so repeated calls from either handler path do
     * not restart the slide-in.
     */
    static void showTopupCard(RedeemBonusCodeFragment fragment) {
    	
    	if (fragment.topupCard.getVisibility() == View.GONE) {
			
			Animation bottomInAnim = AnimationUtils.loadAnimation(fragment.activity.getApplicationContext(), R.anim.bottom_in);
			
			fragment.topupCard.setVisibility(View.VISIBLE);
			fragment.topupCard.startAnimation(bottomInAnim);
    	}
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit clears the error set by onClick or left over from a failed attempt.
		codeInput.setError(null);
	}
}
