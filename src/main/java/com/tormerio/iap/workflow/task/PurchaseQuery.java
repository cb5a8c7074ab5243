/*
 * Reads the purchases the user owns from the Play billing service, optionally with their prices,
 * and hands a WorkflowResult to an IapManager.WorkflowCallback. query claims the querying flag,
 * stores the listener and callback handler in fields, and binds the shared ServiceBinder. On
 * connection, the worker handler runs queryPurchases for in-app and/or subscription items, then
 * querySkuDetails when prices are requested. Owned purchases are saved to IapStore before
 * notifySuccess. notifyError and notifySuccess both clear the flag with compareAndSet, so only the
 * first of them to run unbinds and calls back, and a new query can start after that.
 */
package com.tormerio.iap.workflow.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.IapManager;
import com.tormerio.iap.PurchaseRecord;
import com.tormerio.iap.support.IapStore;
import com.tormerio.iap.support.IapUtils;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.iap.workflow.model.SignatureVerifier;
import com.tormerio.iap.workflow.model.SkuDetails;
import com.tormerio.iap.workflow.model.WorkflowResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PurchaseQuery {

	/**
	 * One connection object serves every query; it is bound at the start of each query and unbound
	 * by whichever notify method ends that query.
	 */
	private ServiceBinder billingConnection;
	/**
	 * Set in query and cleared only by notifyError or notifySuccess.
	 */
	private AtomicBoolean querying = new AtomicBoolean( false );
	private Handler workerHandler;
	/**
	 * listener and callbackHandler hold the current query's target; the notify methods read them,
	 * including inside posted runnables.
	 */
	private IapManager.WorkflowCallback listener;
	private Handler callbackHandler;

	/**
	 * The billing calls run on the thread that owns this looper.
	 */
	public PurchaseQuery( Looper billingThreadLooper ) {
		workerHandler = new Handler( billingThreadLooper );
		billingConnection = new ServiceBinder();
	}

	/**
	 * Shorthand for type 0 without prices, which queries both in-app and subscription purchases.
	 */
	public void query( IapManager.WorkflowCallback listener ) {
		query( 0, false, listener, null );
	}

	public void query( final int workflowType, final boolean queryPrice, final IapManager.WorkflowCallback listener, Handler callbackHandler ) {
		// A second call while a query is running gets error -3000 on its own handler's thread and
		// leaves the running query's stored listener and handler untouched.
		if ( false == querying.compareAndSet( false, true ) ) {
			if ( IapUtils.resolveHandler( callbackHandler ).getLooper() == Looper.myLooper() ) {
				if ( listener != null ) {
					listener.onWorkflowError(-3000, "Is querying");
				}
			}
			else {
				IapUtils.resolveHandler( callbackHandler ).post( new Runnable() {
					@Override
					public void run() {
						if ( listener != null ) {
							listener.onWorkflowError(-3000, "Is querying");
						}
					}
				} );
			}
			return;
		}
		else {
			this.listener = listener;
			// Stored already resolved, so the notify methods can compare its looper directly.
			this.callbackHandler = IapUtils.resolveHandler( callbackHandler );
			billingConnection.bind( IapUtils.createBillingIntent(), new ServiceBinder.BinderListener() {
				@Override
				public void onConnected( final IBinder binder ) {
					workerHandler.post( new Runnable() {
						@Override
						public void run() {

							IInAppBillingService billingService = IInAppBillingService.Stub.asInterface( binder );
							try {
								WorkflowResult result = new WorkflowResult();

								// workflowType picks the item types: 0 queries both, 1 or 2 only
								// in-app, 3 only subscriptions; for example, type 3 fails the <= 2
								// test and passes the second test.
								if ( workflowType <= 2 ) {
									int iapResponse = queryPurchases( result, "inapp", billingService );
									// A non-zero response only skips the price lookup for that
									// type; the query still ends in notifySuccess with whatever
									// the result holds.
									if ( 0 == iapResponse ) {
										if(queryPrice && result.getProductIds("inapp").size()>0) {
											// The returned code is not checked, so a failed price
											// batch leaves earlier batches' details in the result
											// and does not fail the query.
											querySkuDetails("inapp", result, null, billingService);
										}
									}
								}

								if ( 3 == workflowType || workflowType == 0 ) {
									int subResponse = queryPurchases( result, "subs", billingService );
									if ( 0 == subResponse ) {
										if(queryPrice &&  result.getProductIds("subs").size()>0) {
											querySkuDetails("subs", result, null, billingService);
										}
									}
								}

                                Logger.d( "LibIAP", "query succeeded:"+result.getOwnedPurchases().size() );
                                // Saving happens on the worker thread before notifySuccess is
                                // called.
                                IapStore.saveOwnedProducts( result.getOwnedPurchases() );

                                notifySuccess(result);
                            } catch (Exception e) {
                                Logger.d( "LibIAP", "Exception:"+e.getMessage() );
                                notifyError(-1002, e.getMessage());
                            }
						}
					} );
				}

				@Override
				public void onDisconnected() {
					// A dropped connection ends the query with code 2; if the query has already
					// ended, the compareAndSet in notifyError turns this into a no-op.
					notifyError(2, "Billing Service Unavailable");
				}
			} );
		}
	}

	/**
	 * Pages through getPurchases with the continuation token until the token is null or empty,
	 * adding each accepted purchase to result. Returns 0 after the last page, the service's
	 * non-zero code, or -1002 for a malformed bundle or a RemoteException. Entries added from
	 * earlier pages stay in result when a later page fails.
	 */
	private int queryPurchases( WorkflowResult result, String skuType, IInAppBillingService service ) {
		String continueToken = null;

		do {
			try {
				Bundle ownedItems = service.getPurchases( 3, AppContext.getInstance().getPackageName(), skuType, continueToken );
				int response = IapUtils.getResponseCode( ownedItems );
				if ( response != 0 ) {
					return response;
				}

				// All three lists must be present; they are read in parallel by index, and
				// ownedSkus is used only for logging.
				if ( !ownedItems.containsKey( "INAPP_PURCHASE_ITEM_LIST" ) ||
						!ownedItems.containsKey( "INAPP_PURCHASE_DATA_LIST" ) ||
						!ownedItems.containsKey( "INAPP_DATA_SIGNATURE_LIST" ) ) {
					Logger.d( "LibIAP", "Bundle returned from getPurchases() doesn't contain required fields." );
					return -1002;
				}

				ArrayList<String> ownedSkus = ownedItems.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
						"INAPP_PURCHASE_DATA_LIST" );
				ArrayList<String> signatureList = ownedItems.getStringArrayList(
						"INAPP_DATA_SIGNATURE_LIST" );

				if(purchaseDataList == null||ownedSkus == null ||signatureList == null ){
					Logger.d( "LibIAP", "err: ownedSkus:"+ownedSkus+" purchaseDataList:"+purchaseDataList +" signatureList:"+signatureList);
					return -1002;
				}

				if ( purchaseDataList.size( ) > 0 ) {
                    Logger.d( "LibIAP", "================= >>>>>>>> Querying owned items, "+skuType );

					// Index i pairs each purchase's data with its signature, so signatureList must
					// be at least as long as purchaseDataList.
					for ( int i = 0; i < purchaseDataList.size(); ++i ) {
						String data = purchaseDataList.get( i );
						String signature = signatureList.get( i );

						PurchaseRecord iapItem = new PurchaseRecord( skuType, data, signature, "",0L );
						// Mode 0 adds the purchase only if its signature checks out against the
						// IapStore key; mode 1 adds it unchecked and leaves checking to the
						// server; any other mode drops it.
						if ( iapItem.getVerificationMode() == 0 ) {
							Logger.d( "LibIAP", "verificationMode: VERIFICATION_ON_DEVICE ("+iapItem.getVerificationMode() + ")" );
							String signaturePublicKey = IapStore.getVerifySignatureKey();
							if ( SignatureVerifier.verify( signaturePublicKey, data, signature ) ) {
								Logger.d( "LibIAP", "Sku is owned: " + ownedSkus.get( i ) );
								String token = iapItem.getToken();
								// An empty token is only logged; the purchase is still added.
								if ( TextUtils.isEmpty( token ) ) {
									Logger.d( "LibIAP", "BUG: empty/null token!" );
									Logger.d( "LibIAP", "Purchase data: " + data );
								}

								result.addPurchase( iapItem );
								Logger.d( "LibIAP", "------------ >>"+(i+1)+" "+iapItem );
							}
							else {
								Logger.d( "LibIAP", "Purchase signature verification **FAILED**. Not adding item. key:"+signaturePublicKey );
							}
						}
						else if ( iapItem.getVerificationMode() == 1 ) {
							Logger.d( "LibIAP", "verificationMode: VERIFICATION_ON_SERVER ("+iapItem.getVerificationMode() + ")" );
							result.addPurchase( iapItem );
							Logger.d( "LibIAP", "------------ >>"+(i+1)+" "+iapItem );
						}
					}
				}

				// Read at the end of each page; a null or empty value ends the loop.
				continueToken = ownedItems.getString( "INAPP_CONTINUATION_TOKEN" );

			}
			catch ( RemoteException e ) {
				e.printStackTrace();
				return -1002;
			}
		} while ( !TextUtils.isEmpty( continueToken ) );
		return 0;
	}

	/**
	 * Asks getSkuDetails for every product id of skuType in result, plus any whitelist ids not
	 * already present, in batches of 20, and adds the parsed details to result. Returns 0 when
	 * there is nothing to ask or every batch succeeds; otherwise returns the first failing batch's
	 * code.
	 */
	private int querySkuDetails(String skuType, WorkflowResult result, List<String> whitelist, IInAppBillingService service) {
		Logger.d( "LibIAP", "Querying SKU details.------------>itemType:"+skuType );

		ArrayList<String> skuSet = new ArrayList<>();
		skuSet.addAll( result.getProductIds( skuType ) );

		if ( whitelist != null ) {
			for ( String sku : whitelist ) {
				if ( !skuSet.contains( sku ) ) {
					skuSet.add( sku );
				}
			}
		}

		if ( skuSet.size() == 0 ) {
			Logger.d( "LibIAP", "queryPrices: nothing to do because there are no SKUs." );
			return 0;
		}

		// split the SKUs into groups of 20 per details request
		ArrayList<ArrayList<String>> itemIdLists = new ArrayList<ArrayList<String>>();

		// Example: 45 SKUs give countGroups 2 and remainder 5, so the batches cover indexes 0-19,
		// 20-39 and 40-44; with exactly 40 SKUs, remainder is 0 and no partial batch is made.
		int countGroups = skuSet.size()/ 20;
		int remainder = skuSet.size() % 20;

		for ( int i = 0; i < countGroups; ++i ) {
			ArrayList<String> itemIdList = new ArrayList<String>();
			List<String> idList = skuSet.subList( i*20,
					i*20+20 );
			for ( String sku : idList ) {
				itemIdList.add( sku );
			}
			itemIdLists.add( itemIdList );
		}

		if ( remainder != 0 ) {
			ArrayList<String> itemIdList = new ArrayList<String>();
			List<String> idList = skuSet.subList( countGroups*20,
					countGroups*20+remainder );
			for ( String sku : idList ) {
				itemIdList.add( sku );
			}
			itemIdLists.add( itemIdList );
		}

		for ( ArrayList<String> list : itemIdLists ) {

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList( "ITEM_ID_LIST", list );

			try {
				Bundle skuDetails = service.getSkuDetails( 3, AppContext.getInstance().getPackageName(), skuType, querySkus );
				// Without DETAILS_LIST, the bundle's response code decides the result: a non-zero
				// code is returned as is, and a zero code becomes -1002.
				if ( !skuDetails.containsKey( "DETAILS_LIST" ) ) {
					int response = IapUtils.getResponseCode( skuDetails );
					if ( response != 0 ) {
						Logger.d( "LibIAP", "getSkuDetails() failed: " + IapUtils.describeResponseCode( response ) );
						return response;
					}
					else {
						Logger.d( "LibIAP", "getSkuDetails() returned a bundle with neither an error nor a detail list." );
						return -1002;
					}
				}

				ArrayList<String> responseList = skuDetails.getStringArrayList( "DETAILS_LIST" );
				if ( responseList == null ) {
					return -1002;
				}

				for ( String skuDetailsJson : responseList ) {
					SkuDetails details = null;
					try {
						details = new SkuDetails( skuType, skuDetailsJson );
					}
					catch ( org.json.JSONException e ) {
						e.printStackTrace();
					}
					Logger.d( "LibIAP", "Got sku details: " + details );
					result.addSkuDetails( details );
				}
			}
			catch ( RemoteException e ) {
				e.printStackTrace();
				return -1002;
			}
		}

		return 0;
	}

	/**
	 * Acts only if the query is still in flight: the compareAndSet clears the flag, then the
	 * connection is unbound and onWorkflowError is called directly when already on
	 * callbackHandler's looper, otherwise posted.
	 */
	private void notifyError(final int errorCode, final String errorMessage) {
		if ( querying.compareAndSet( true, false ) ) {
			billingConnection.unbind();
			if ( callbackHandler.getLooper() == Looper.myLooper() ) {
				if ( listener != null ) {
					listener.onWorkflowError(errorCode, errorMessage);
				}
			} else {
				callbackHandler.post( new Runnable() {
					@Override
					public void run() {
						if ( listener != null ) {
                            listener.onWorkflowError(errorCode, errorMessage);
						}
					}
				} );
			}
		}
	}

	/**
	 * Success counterpart of notifyError with the same single-delivery rule; the flag is cleared
	 * before a posted callback runs, so the listener may start another query from inside it.
	 */
	private void notifySuccess( final WorkflowResult result ) {
		if ( querying.compareAndSet( true, false ) ) {
			billingConnection.unbind();
			if ( callbackHandler.getLooper() == Looper.myLooper() ) {
				if ( listener != null ) {
					listener.onWorkflowResult( result );
				}
			}
			else {
				callbackHandler.post( new Runnable() {
					@Override
					public void run() {
						if ( listener != null ) {
							listener.onWorkflowResult( result );
						}
					}
				} );
			}
		}
	}

}
