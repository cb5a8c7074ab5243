/*
 * Verifies one purchase receipt at a time and reports the outcome to a VerifyListener. It either
 * checks the receipt's signature on the device or posts the receipt to a verification server.
 * verify claims the verifying flag, stores the listener and callback handler, and posts the work
 * to the billing-thread handler, where the record's verification mode picks verifyOnDevice or
 * verifyOnServer. After an accepted receipt, and after a server 400 reply, a product that IapStore
 * reports as known is handed to a new PurchaseConsumer. notifyFailure and notifySuccess clear the
 * flag with compareAndSet, so only the first outcome per call reaches the listener.
 */
package com.tormerio.iap.workflow.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.commons.connection.HttpRequest;
import com.tormerio.commons.connection.RequestStatus;

import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.PurchaseRecord;
import com.tormerio.iap.support.IapLog;
import com.tormerio.iap.support.IapStore;
import com.tormerio.iap.support.IapUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.iap.workflow.model.SignatureVerifier;
import com.tormerio.iap.workflow.model.WorkflowPurchase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifier {
	/**
	 * Set when verify claims it and cleared by whichever notify method runs first.
	 */
	private AtomicBoolean verifying = new AtomicBoolean( false );
	private Handler callbackHandler;
	private VerifyListener listener;
	private Handler workerHandler;

	/**
	 * onSuccess gets the server's data object, or an empty object for on-device checks. onFailure
	 * gets 0 when busy, 400 for rejected receipts or a missing key, 201 for server-side or
	 * reply-format problems, and 1000 for URL or connection errors.
	 */
	public interface VerifyListener {
		void onSuccess( String product, JSONObject response );
		void onFailure( String product, int errorCode, String message );
	}

	public PurchaseVerifier() {
		workerHandler = new Handler( IapUtils.billingThread.getLooper() );
	}

	public void verify( final PurchaseRecord product, final VerifyListener listener, Handler callbackHandler ) {
		// A call made while another verification is running fails at once with code 0 and does not
		// touch the stored listener or handler.
		if ( false == verifying.compareAndSet( false, true ) ) {
			if ( IapUtils.resolveHandler( callbackHandler ).getLooper() == Looper.myLooper() ) {
				if ( listener != null ) {
					listener.onFailure( product.getSku(), 0, "Is Verifying" );
				}
			}
			else {
				IapUtils.resolveHandler( callbackHandler ).post( new Runnable() {
					@Override
					public void run() {
						if ( listener != null ) {
							listener.onFailure( product.getSku(), 0, "Is Verifying" );
						}
					}
				} );
			}
			return;
		}
		else {
			this.callbackHandler = IapUtils.resolveHandler( callbackHandler );
			this.listener = listener;
			workerHandler.post( new Runnable() {
				@Override
				public void run() {
					// Mode 0 means on-device checking; every other mode goes to the server.
					if ( product.getVerificationMode() == 0 ) {
						Logger.d( "LibIAP", "verifyOnDevice:" + product );
						verifyOnDevice( product );
					}
					else {
						Logger.d( "LibIAP", "verifyOnServer:" + product );
						verifyOnServer(product);
					}
				}
			} );
		}
	}

	/**
	 * Checks the receipt data and signature against the IapStore key; an empty key or a bad
	 * signature fails with 400.
	 */
	private void verifyOnDevice( PurchaseRecord product ){
		final String signaturePublicKey = IapStore.getVerifySignatureKey();
		Logger.d( "LibIAP", "signaturePublicKey:" + signaturePublicKey );

		if ( TextUtils.isEmpty( signaturePublicKey ) ) {
			notifyFailure( product, 400 , "signaturePublicKey is null" );
			return;
		}

		boolean isSignatureValid = SignatureVerifier.verify( signaturePublicKey, product.getReceiptData(), product.getSignature() );

		if ( !isSignatureValid ) {
			Logger.d( "LibIAP", "Purchase signature verification FAILED for sku " + product.getSku() );
			notifyFailure( product, 400, "Signature verification failed for sku " + product.getSku() );
		}
		else {
			Logger.d( "LibIAP", "Purchase signature verification Succeed for sku " + product.getSku() );

			// The record is marked not uploaded and notifySuccess runs before the consume is
			// started; the consume's own result is not passed to this listener.
			IapStore.setUploadedToServer( product, false );
			notifySuccess( product, new JSONObject() );

			if ( IapStore.isKnownProduct( product.getSku() ) ) {
				IapLog.logBanner( "充值成功，直接 consume" );
				consumePurchase(product);
			}
		}
	}

	/**
	 * Posts the receipt from the worker thread and maps the reply's meta.code: 200 succeeds unless
	 * success_type is NeedRetry, 400 fails with a message picked from error_type, and 500 fails
	 * with 201.
	 */
	private void verifyOnServer(PurchaseRecord product) {
		// The receipt fields go into a nested object under the receipt key of the post body.
		Map<String, String> receiptMap = new HashMap<>();
		receiptMap.put( "receipt_data", product.getReceiptData() );
		receiptMap.put( "product_id", product.getSku() );
		receiptMap.put( "receipt_signature", product.getSignature() );
		JSONObject jsonReceipt = new JSONObject( receiptMap );

		JSONObject postData = new JSONObject();
		try {
			postData.put( "app_id", Integer.valueOf( IapStore.getVerifyAppId() ) );
			postData.put( "device_id", "" );
			postData.put( "google_account", product.getUserId() );
			postData.put( "google_event_id", product.getPurchaseTime() );
			postData.put( "platform", "Android" );
			postData.put( "source", "google" );
			postData.put( "receipt", jsonReceipt );
			postData.put( "bundle_id", AppContext.getInstance().getPackageName() );
			// mid, type and user_info are added only when the record has them.
			if ( !TextUtils.isEmpty( product.getMid() ) ) {
				postData.put( "mid", product.getMid() );
			}
			if ( product.getPurchaseType() != null ) {
				postData.put( "type", product.getPurchaseType().toString() );
			}
			if ( product.getUserInfo() != null ) {
				postData.put( "user_info", product.getUserInfo() );
			}
		}
		catch ( JSONException je ) {
			Logger.d( "LibIAP", "err:" + je.getMessage() );
		}

		String urlString = IapStore.getVerifyUrl();
		Logger.d( "LibIAP", "verifyProductSync URL:" + urlString + " postData:" + postData.toString() );

		// An empty URL fails with 1000 before any request is made.
		if ( TextUtils.isEmpty( urlString ) ) {
			notifyFailure( product, 1000, "url is null" );
			return;
		}
		try {
			final HttpRequest urlConnection = new HttpRequest( urlString, HttpRequest.Method.POST, postData );
			Logger.d( "LibIAP", "verifyProductSync urlConnection start " + product.getSku() + " " + Thread.currentThread().getName() );
			// The status is read right after execute returns; Finished and Failed are the two
			// states handled.
			urlConnection.execute();
			Logger.d( "LibIAP", "urlConnection.:" + urlConnection.getResponseCode() + " msg:" + urlConnection.getMessage() );

			if ( urlConnection.getStatus() == RequestStatus.State.Finished ) {

				JSONObject jsonReturn = urlConnection.getJsonResponse();
				if ( null == jsonReturn ) {
					notifyFailure( product, 201, "Server Response Json is null" );
					return;
				}

				Logger.d( "LibIAP", "onConnectionSucceeded jsonReturn:" + jsonReturn.toString() );

				// responseString starts empty, so a reply without success_type or error_type is
				// treated like one whose value matches nothing.
				String responseString = "";
				Integer responseCode = 0;
				try {
					JSONObject jsonMetaData = jsonReturn.getJSONObject( "meta" );
					responseCode = jsonMetaData.getInt( "code" );
				}
				catch ( JSONException je ) {
					notifyFailure( product, 201, "Server Response Json exception:" + je.getMessage() );
					return;
				}
				Logger.d( "LibIAP", "jsonReturn meta code:" + responseCode);

				// A 200 reply needs a data object; success_type NeedRetry turns it into failure
				// 201, and any other value gives success with that data.
				if ( responseCode == 200 ) {
					JSONObject data;
					try {
						data = jsonReturn.getJSONObject( "data" );

						if ( jsonReturn.getJSONObject( "meta" ).has( "success_type" ) ) {
							responseString = jsonReturn.getJSONObject( "meta" ).getString( "success_type" );
						}
					}
					catch ( JSONException je ) {
						notifyFailure( product, 201, "Server Response Json exception:" + je.getMessage() );
						return;
					}

					Logger.d( "LibIAP", "responseString:" + responseString );
					if ( responseString.equalsIgnoreCase( "NeedRetry" ) ) {
						notifyFailure( product, 201, "Server Response need retry" );
					}
					else {
						IapStore.setUploadedToServer( product, false );
						notifySuccess( product, data );

						if ( IapStore.isKnownProduct( product.getSku() ) ) {
							IapLog.logBanner("充值成功，直接 consume");
							consumePurchase(product);
						}
					}
				}
				else if ( responseCode == 400 ) {
					IapStore.setUploadedToServer( product, false );
					try {
						if ( jsonReturn.getJSONObject( "meta" ).has( "error_type" ) ) {
							responseString = jsonReturn.getJSONObject( "meta" ).getString( "error_type" );
						}
					}
					catch ( JSONException je ) {
						notifyFailure( product, 201, "Server Response Json exception:" + je.getMessage() );
						return;
					}

					if ( responseString.equalsIgnoreCase( "ParamterError" ) ) {
						notifyFailure( product, 400, "Server Response Parameter Error" );
					}
					else if ( responseString.equalsIgnoreCase( "ReceiptInvalid" ) ) {
						notifyFailure( product, 400, "Server Response Receipt Invalid" );
					}
					else {
						notifyFailure( product, 400, "Server Response Old Receipt" );
					}
					IapLog.logBanner( "发票非法" );
					// Known products are consumed even though the receipt was rejected, after the
					// failure has been reported.
					if ( IapStore.isKnownProduct( product.getSku() ) ) {
						Logger.d( "LibIAP", "直接 consume" );
						consumePurchase( product );
					}
				}
				else if ( responseCode == 500 ) {
					notifyFailure( product, 201, "Server Response error" );
				}
			}else if ( urlConnection.getStatus() == RequestStatus.State.Failed ) {
				Logger.d( "LibIAP", "verifyProductSync onConnectionFailed" );
				notifyFailure( product, 1000 , "connection error" );
			}
		} catch ( Exception e ) {
			Logger.d( "LibIAP", "connection Exception:"+e.getMessage() );
			notifyFailure( product, 1000 , "connection Exception:" + e.getMessage() );
		}
	}

	/**
	 * Starts a consume with no listener, so its outcome is only logged by PurchaseConsumer and
	 * reaches no caller.
	 */
	private void consumePurchase(PurchaseRecord product ) {
		PurchaseConsumer consumer = new PurchaseConsumer();
		consumer.consume( product );
	}

	/**
	 * Delivers a failure only if the flag is still set, clearing it first so a second outcome for
	 * the same call is dropped and the next verify can start; the call is made directly on
	 * callbackHandler's looper and posted otherwise.
	 */
	private void notifyFailure( final WorkflowPurchase product, final int code, final  String msg ) {
		if ( verifying.compareAndSet( true, false ) ) {
			if ( callbackHandler.getLooper() == Looper.myLooper() ) {
				if ( listener != null ) {
					listener.onFailure( product.getSku(), code, msg );
				}
			}
			else {
				callbackHandler.post( new Runnable() {
					@Override
					public void run() {
						if ( listener != null ) {
							listener.onFailure( product.getSku(), code, msg );
						}
					}
				} );
			}
		}
	}

	/**
	 * Success counterpart of notifyFailure with the same single-delivery rule.
	 */
	private void notifySuccess( final WorkflowPurchase product, final JSONObject jsonObject ) {
		if ( verifying.compareAndSet( true, false ) ) {
			if ( callbackHandler.getLooper() == Looper.myLooper() ) {
				if ( listener != null ) {
					listener.onSuccess( product.getSku(), jsonObject );
				}
			}
			else {
				callbackHandler.post( new Runnable() {
					@Override
					public void run() {
						if ( listener != null ) {
							listener.onSuccess( product.getSku(), jsonObject );
						}
					}
				} );
			}
		}
	}

}
