/*
 * Keeps the signed-in user's purchased items in an ItemCache and keeps that cache in step with the
 * server through PuzzleApi. An item whose server timestamp is 0 counts as unsynced. addItem saves
 * locally and then uploads the unsynced items, and a successful upload stamps them with the
 * server's timestamp. refresh sends the unsynced items plus the newest local timestamp, then
 * merges what the server returns. Server calls run only while the manager's session is active.
 */
package app.puzzle.data;

import android.content.Context;

import app.api.PuzzleApi;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class UserPurchaseList {
	
	private Context context = null;
	private ItemCache cache = null;
	private String userId = "";
	private PuzzleListDatabase manager;
	
	public UserPurchaseList(Context context, String userId, PuzzleListDatabase manager) {
		super();
		this.context = context;
		this.userId = userId;
		this.cache = new ItemCache(this.context, this.userId);
		this.manager = manager;
	}
	
	/**
	 * Serializes only the items the server has not acknowledged (timestamp 0) into a JSON array
	 * string. Returns [] when none are pending and an empty string on failure.
	 */
	private String getUnsyncedJson(){
		
		String items = "";
		
		try {
			
			JSONArray jsonItems = new JSONArray();
			
			for (Iterator<StoreItem> iterator = getAll().iterator(); iterator.hasNext();) {
				StoreItem storeItem = iterator.next();
				
				if( storeItem.getServerTimestamp() == 0 )
					jsonItems.put(storeItem.toJson());
			}
			
			items = jsonItems.toString();
		
		} catch (Exception e) {
			AppUtils.getExceptionMessage(e);
		}
		
		return items;
	}
	
	/**
	 * Newest server timestamp among the local items, or 0 when there are none or none are synced;
	 * refresh passes it to syncUserPurchasedItems.
	 */
	private long getMaxServerTimestamp(){
		
		long max = 0;
		
		for (Iterator<StoreItem> iterator = getAll().iterator(); iterator.hasNext();) {
			StoreItem storeItem = iterator.next();
			if( storeItem.getServerTimestamp() > max )
				max = storeItem.getServerTimestamp();
		}
		
		return max;
	}
	
	public boolean hasUnsynced(){
		
		boolean unsynced = false;
		
		for (Iterator<StoreItem> iterator = getAll().iterator(); iterator.hasNext();) {
			
			StoreItem storeItem = iterator.next();
			if( storeItem.getServerTimestamp() == 0 ) {
				unsynced = true;
				break;
			}
			
		}
		
		return unsynced;
	}
	
	public ArrayList<StoreItem> getAll() {
		return cache.getAllItems();
	}
	
	/**
	 * findItems and getItems make the same cache lookup.
	 */
	public List<StoreItem> findItems(String uuid, boolean includeSubItems) {
		return cache.getItemsFor(uuid, includeSubItems);
	}
	
	public List<StoreItem> getItems(String uuid, boolean includeSubItems) {
		return cache.getItemsFor(uuid, includeSubItems);
	}
	
	/**
	 * Saves before syncing so the item persists even if the upload fails; no callback is passed,
	 * so the upload result is not reported.
	 */
	public void addItem(StoreItem item) {
		cache.addItem(item, true);
		cache.save();
		syncPurchases( null );
	}
	
	/**
	 * Clears local storage only; nothing is sent to the server.
	 */
	public void reset() {
		cache.clear();
		cache.save();
	}
	
	/**
	 * The item is removed locally only after removeFromServer reports success. Without a session,
	 * that check reports true, so the removal happens locally only.
	 */
	public void removeItem( final String itemId, final boolean all, final ResultCallback callback ) {
		removeFromServer(itemId, new ResultCallback() {
			@Override
			public void onResult(Object result) {
				// Local removal needs a Boolean true from the server step. The cache is saved only
				// if something was removed, and the callback receives whether removal happened.
				if( result instanceof Boolean && (Boolean)result && cache != null ) {
					boolean done = cache.removeById(itemId, all);
					if(done) {
						cache.save();
					}
					if( callback != null )
						callback.onResult(done);	
				} else
					if( callback != null )
						callback.onResult(false);
			}
		});
	}
	
	/**
	 * Uploads all unsynced items, sending an empty array when none are pending. On a positive
	 * serverTimestamp reply, it stamps every item still at 0, including any added after the upload
	 * started, and saves. Without an active session, it neither uploads nor calls the callback.
	 */
	private void syncPurchases( final ResultCallback callback ) {
		
		try{
		
			if(manager.isSessionActive()) {

				String jsonItems = getUnsyncedJson();

				PuzzleApi.addUserPurchasedItems(manager.getSession().getToken(), jsonItems, new PuzzleApi.ObjectCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						
						try{
							
							if( result != null && result.has("serverTimestamp") ){
								
								long serverTimestamp = result.optLong("serverTimestamp", 0);
								
								if( serverTimestamp > 0 ){
									
									for (Iterator<StoreItem> iterator = getAll().iterator(); iterator.hasNext();) {
										StoreItem storeItem = iterator.next();
										if( storeItem.getServerTimestamp() == 0 )
											storeItem.setServerTimestamp(serverTimestamp);
									}
									
									cache.save();
									
									if( callback != null )
										callback.onResult(true);
								} else
									if( callback != null )
										callback.onResult(false);
								
							} else
								if( callback != null )
									callback.onResult(false);
							
						}catch( Exception e ) {
							if( callback != null )
								callback.onResult(false);
							AppUtils.logInfo("UserPurchasedList", e.getMessage());
						}						
					}
					@Override
					public void onError(Exception e) {
						
						// The error is logged only on devices flagged by
						// AppUtils.isProblematicDevice.
						if( AppUtils.isProblematicDevice() )
							AppUtils.logInfo("UserPurchasedList", e.getMessage());
						
						if( callback != null )
							callback.onResult(false);
					}
				});
			}
		
		}catch(Exception e) {
			AppUtils.logInfo("UserPurchasedList", e.getMessage());
		}
	}
	
	/**
	 * Entries that fail to parse are skipped. The cache is saved whenever the server returned
	 * anything, but the callback gets true only when the item count changed, for example from 10
	 * before the merge to 12 after. Without a session, or on any error, the callback gets false.
	 */
	public void refresh( final ResultCallback callback ){
		
		try{
		
			if(manager.isSessionActive()) {
				
				long localLatest = getMaxServerTimestamp();
				String jsonItems = getUnsyncedJson();
				
				PuzzleApi.syncUserPurchasedItems(manager.getSession().getToken(), jsonItems, localLatest, new PuzzleApi.ArrayCallback() {
					@Override
					public void onSuccess(JSONArray result) {
						
						try{
							if( result != null ) {
								
								int start = getAll().size();
								
								for (int i = 0; i < result.length(); i++) {
									JSONObject jsonItem = result.getJSONObject(i);
									if( jsonItem != null ) {
										StoreItem newItem = StoreItem.fromJson(jsonItem);
										if( newItem != null )
											cache.addItem(newItem, true);
									}
								}
								
								if( result.length() > 0)
									cache.save();
								
								if( getAll().size() != start ) {
									if( callback != null )
										callback.onResult(true);
								} else {
									if( callback != null )
										callback.onResult(false);
								}
								
							} else
								if( callback != null )
									callback.onResult(false);
							
						}catch(Exception e ) {
							if( callback != null )
								callback.onResult(false);
							AppUtils.logInfo("UserPurchasedList", e.getMessage());
						}
						
					}
					@Override
					public void onError(Exception e) {
						AppUtils.logInfo("UserPurchasedList", e.getMessage());
						if( callback != null )
							callback.onResult(false);
					}
				});
			} else
				if( callback != null )
					callback.onResult(false);
		
		}catch( Exception e) {
			if( callback != null )
				callback.onResult(false);
			AppUtils.logInfo("UserPurchasedList", e.getMessage());
		}
		
	}
	
	/**
	 * Passes the server's boolean result through to the callback; errors and exceptions report
	 * false.
	 */
	private void removeFromServer(final String itemId, final ResultCallback callback){
		
		try{
			
			if(manager.isSessionActive()) {
				
				PuzzleApi.removeUserPurchasedItem(manager.getSession().getToken(), itemId ,new PuzzleApi.ResultCallback() {
						@Override
						public void onSuccess( boolean result ) {
							if( callback != null )
								callback.onResult(result);
						}
						@Override
						public void onError( Exception e) {
							if( AppUtils.isProblematicDevice() )
								AppUtils.logInfo("UserPurchasedList", e.getMessage());
							if( callback != null )
								callback.onResult(false);
						}
					});
				
			} else
				if( callback != null )
					callback.onResult(true);
		
		}catch( Exception e) {
			AppUtils.logInfo("UserPurchasedList", e.getMessage());
			if( callback != null )
				callback.onResult(false);
		}
	}

}
