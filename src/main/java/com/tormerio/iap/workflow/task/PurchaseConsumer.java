/*
 * Consumes a single in-app purchase through the Play billing service and reports the outcome to an
 * optional listener. consume first checks the SKU against IapStore, then binds a fresh
 * ServiceBinder; on connection the work moves to the billing-thread handler, which checks the item
 * type and token before calling consumePurchase. Each reported outcome goes through notifyFailure
 * or notifySuccess, which unbind the connection and deliver the callback on the resolved handler's
 * thread.
 */
package com.tormerio.iap.workflow.task;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.support.IapStore;
import com.tormerio.iap.support.IapUtils;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.iap.workflow.model.WorkflowPurchase;

public class PurchaseConsumer {

	/**
	 * Bound to the looper of IapUtils.billingThread, so consumePurchase runs on that thread rather
	 * than on the thread that delivers onConnected.
	 */
	private Handler workerHandler;

	public PurchaseConsumer() {
		workerHandler = new Handler( IapUtils.billingThread.getLooper() );
	}

	/**
	 * onFailure gets either a local negative code or the service's own non-zero response code,
	 * plus a message naming the SKU.
	 */
	public interface ConsumeListener {
		void onSuccess( WorkflowPurchase mPurchase );

		void onFailure( WorkflowPurchase mPurchase, int mErrorCode, String mErrorMsg );
	}

	/**
	 * Fire-and-forget form: with no listener, nothing is delivered once the connection is unbound.
	 */
	public void consume( WorkflowPurchase purchase ) {
		consume( purchase, null, null );
	}

	public void consume( final WorkflowPurchase purchase, final ConsumeListener listener, Handler callbackHandler ) {
		// SKUs that IapStore does not report as known are rejected before any binding, so
		// notifyFailure gets a null binder and skips the unbind.
		if ( !IapStore.isKnownProduct( purchase.getSku() ) ) {
			Logger.d( "LibIAP", "non-consumable:" + purchase );
			notifyFailure( purchase, -1010, "Items " + purchase.getSku() + " can't be consumed.", null, listener, callbackHandler);
			return;
		}

		// Each call gets its own binder, so concurrent consumes each hold a separate connection,
		// and the notify method that ends the call unbinds it.
		final ServiceBinder serviceBinder = new ServiceBinder();
		serviceBinder.bind( IapUtils.createBillingIntent(), new ServiceBinder.BinderListener() {

			@Override
			public void onConnected( final IBinder binder ) {
				workerHandler.post( new Runnable() {
					@Override
					public void run() {
						IInAppBillingService billingService = IInAppBillingService.Stub.asInterface( binder );
						// The type check runs only after binding, so this rejection must pass the
						// binder to notifyFailure to release the connection.
						if ( !"inapp".equalsIgnoreCase( purchase.getItemType() ) ) {
							notifyFailure(purchase, -1010, "Items of type '" + purchase.getItemType() + "' can't be consumed.",
							              serviceBinder, listener, callbackHandler);
							return;
						}

						try {
							String token = purchase.getToken();
							String skuName = purchase.getSku();
							// A null or empty token fails with -1007 without calling the service.
							if ( token == null || token.equals( "" ) ) {
								Logger.d( "LibIAP", "Can't consume " + skuName + ". No token." );
								notifyFailure(purchase, -1007, "PurchaseInfo is missing token for sku: "+ skuName + " " + purchase, 
                                                                                                  serviceBinder, listener, callbackHandler);
								return;
							}

							Logger.d( "LibIAP", "Consuming sku: " + skuName + ", token: " + token );
							// 3 is passed as the billing API version, the same value PurchaseQuery
							// uses; a response of 0 counts as success and any other code goes to
							// the listener unchanged.
							int response = billingService.consumePurchase( 3, AppContext.getInstance().getPackageName(), token );
							if ( response == 0 ) {
								Logger.d( "LibIAP", "Successfully consumed sku: " + skuName );
								notifySuccess( purchase, serviceBinder, listener, callbackHandler);
							}
							else {
								Logger.d( "LibIAP", "Error consuming consuming sku " + skuName + ". " + IapUtils.describeResponseCode( response ) );
								notifyFailure(purchase, response, "Error consuming sku " + skuName + " " + purchase, serviceBinder, listener, callbackHandler);
							}
						}
						catch ( RemoteException e ) {
							notifyFailure(purchase, -1001, "Remote exception while consuming. Purchase: " + 
									purchase + " err:" + e.getMessage(), serviceBinder, listener, callbackHandler);
						}
					}
				} );
			}

			@Override
			public void onDisconnected() {
				// A dropped connection is reported as failure code 2.
				notifyFailure(purchase, 2, "Billing Service Unavailable", serviceBinder, listener, callbackHandler);
			}
		} );
	}

	/**
	 * Unbinds first, then calls onFailure directly when already on the callback handler's looper
	 * and posts it otherwise, so the listener runs on that handler's thread.
	 */
	private void notifyFailure(final WorkflowPurchase mPurchase, final int mErrorCode, final String mErrorMsg,
	                             final ServiceBinder serviceBinder, final ConsumeListener listener, Handler callbackHandler) {
		if ( serviceBinder != null ) {
			serviceBinder.unbind();
		}
		final Handler callback = IapUtils.resolveHandler( callbackHandler );
		if ( callback.getLooper() == Looper.myLooper() ) {
			if ( listener != null ) {
				listener.onFailure( mPurchase, mErrorCode, mErrorMsg);
			}
		}
		else {
			callback.post( new Runnable() {
				@Override
				public void run() {
					if ( listener != null ) {
						listener.onFailure( mPurchase, mErrorCode, mErrorMsg );
					}
				}
			} );
		}
	}

	/**
	 * Success counterpart of notifyFailure, with the same unbind-then-deliver order.
	 */
	private void notifySuccess( final WorkflowPurchase mPurchase, final ServiceBinder serviceBinder, final ConsumeListener listener, final Handler callbackHandler) {
		if ( serviceBinder != null ) {
			serviceBinder.unbind();
		}
		final Handler callback = IapUtils.resolveHandler( callbackHandler );
		if ( callback.getLooper() == Looper.myLooper() ) {
			if ( listener != null ) {
				listener.onSuccess( mPurchase  );
			}
		}
		else {
			callback.post( new Runnable() {
				@Override
				public void run() {
					if ( listener != null ) {
						listener.onSuccess( mPurchase );
					}
				}
			} );
		}
	}

}
