/*
 * Holds one puzzle catalog entry, which may nest sub items, and converts it to and from JSON.
 * fromJson builds an item only when every nested entry parses, and toJson writes only the fields
 * that differ from their defaults; clone relies on that round trip. Image lookups try sources in
 * priority order: a bundled asset thumbnail, then a local asset or downloaded file, then a remote
 * URL whose image-host prefix is swapped for PuzzleApi.imageBaseUrl. Each lookup keeps its result
 * in a cached path field until reload is set or clearCachedPaths runs. Owned, downloaded and
 * favorite flags and play histories are read lazily from the PuzzleListDatabase singleton, and
 * resetCaches clears them down the whole sub-item tree.
 */
package app.puzzle.data;

import android.content.Context;

import app.api.PuzzleApi;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem {
	
	/**
	 * Boxed default for the deletable key in both fromJson and toJson, so an absent key reads back
	 * as false and a false value is never written.
	 */
	private static final Boolean DEFAULT_DELETABLE = false;
	
	private String uuid 			= "";
	private String name 			= "";
	private boolean nameVisible 	= false;
	private boolean visible 		= true;
	
	private boolean gamePaused 		= false;
	private boolean gameRotation 	= false;
	private int gameProgress 		= 0;
	private String gameCut 			= "";
	/**
	 * fromJson reads an absent hidePrice key as false, so this field default only matters for
	 * items built by the static factories, which pass it explicitly.
	 */
	private boolean hidePrice 		= true;
	private String thumbnail 		= ""; 
	/**
	 * isAnimated treats values above 500 as animated; 0 is the default and is left out of the
	 * JSON.
	 */
	private int animateThumbnail 	= 0;
	private String image 			= "";
	private String assetImage 		= "";
	private String badge 			= "";
	private String recommendedCut	= "";
	private int price 				= 0;
	private String callToAction     = "";
	private boolean deletable 		= false;
	private long serverTimestamp 	= 0;
	/**
	 * Stored under the JSON key index; the constructor takes it as _order.
	 */
	private int index 			= 0;
	
	private String artist 			= "";
	private String desc 			= "";
	private String keyWords			= "";
	/**
	 * Runtime-only flag that fromJson and toJson never touch, so a clone starts with it set to
	 * true.
	 */
	private boolean enabled 	= true;
	
	/**
	 * Memoized image lookups; null or empty both mean unresolved, so an empty result is searched
	 * again on the next call.
	 */
	private String cachedAssetPath 	= null;
	private String cachedLocalPath	= null;
	private String cachedDisplayImage = null;
	private String cachedThumbnailPath = null;
	
	/**
	 * Lazy database lookups where null means not fetched yet; resetCaches sets them back to null.
	 */
	private PuzzleHistory cachedHistory 	= null;
	private List<PuzzleHistory> cachedSubItemHistories 	= null;
	
	/**
	 * Tri-state caches: -1 means unknown, 1 true, 0 false. They stay at -1 while
	 * PuzzleListDatabase has no instance, so the query is retried on the next call.
	 */
	private int ownedState		= -1;
	private int favoriteState	= -1;
	private int downloadedState	= -1;
	
	/**
	 * Every factory in this class passes a list here, and toJson iterates it without a null check.
	 */
	private List<StoreItem> subItems; 
	
	private StoreItem(String _uuid, String _name, 
			boolean _nameVisible,
			boolean _visible, 
			boolean _gamePaused, 
			boolean _gameRotation, 
			int _gameProgress, 
			String _gameCut, 
			boolean _hidePrice,
			String _thumbnail, 
			int _animateThumbnail,
			String _image, 
			String _assetImage, 
			String _badge, 
			String _recommnededCut, 
			int _price,
			String _callToAction,
			boolean _deletable, 
			long _serverTimestamp,
			int _order,
			String _artist,
			String _Desc,
			String _keyWords,
			List<StoreItem> _subItems)
	{
		uuid 			= _uuid;
		name 			= _name;
		nameVisible 	= _nameVisible;
		visible 		= _visible;
		
		gamePaused 		= _gamePaused;
		gameRotation 	= _gameRotation;
		gameProgress 	= _gameProgress;
		gameCut 		= _gameCut;
		hidePrice 		= _hidePrice;
		thumbnail 		= _thumbnail;
		animateThumbnail	= _animateThumbnail;
		image 			= _image;
		assetImage 		= _assetImage;
		badge 			= _badge;
		recommendedCut	= _recommnededCut;
		price			= _price;
		callToAction	= _callToAction;
		deletable		= _deletable;
		serverTimestamp = _serverTimestamp;
		index		= _order;
		
		artist 			= _artist;
		desc 			= _Desc;
		keyWords 		= _keyWords;
		
		subItems		= _subItems;
	}
	
	/**
	 * Reads each key with optX so a missing key falls back to its default. Returns null for null
	 * input, for any exception, or when any sub item fails. Recursion handles nesting to any
	 * depth: for example, if the second of three children is not an object, getJSONObject throws,
	 * the exception is logged and the whole item comes back null.
	 */
	public static StoreItem fromJson(JSONObject json){
		try{
			if( json != null ){
				String uuid = json.optString("uuid", "");
				String name = json.optString("name", "");
				boolean nameVisible = json.optBoolean("nameVisibility", false);
				boolean visible = json.optBoolean("visibility", true);
				
				boolean gamePaused = json.optBoolean("gamePaused", false);
				boolean gameRotation = json.optBoolean("gameRotation", false);
				int gameProgress = json.optInt("gameProgress", 0);
				String gameCut = json.optString("gameCut", "");
				
				// An absent key means the price is shown for items parsed from JSON.
				boolean hidePrice = json.optBoolean("hidePrice", false);
				
				String	thumbnail 		= json.optString("thumbnail", "");
				int animateThumbnail 	= json.optInt("animateThumbnail", 0);
				String image 	= json.optString("image", "");
				String assetImage 		= json.optString("assetImage", "");
				String badge	= json.optString("badge", "");
				String recommendedCut	= json.optString("recommendedCut", "");
				
				String callToAction = json.optString("callToAction", "");
				
				// Auto-unboxed when passed to the constructor's boolean parameter.
				Boolean deletable = json.optBoolean("deletable", DEFAULT_DELETABLE);
				
				long timestamp = json.optLong("serverTimestamp", 0);
				
				int order = json.optInt("index", 0);
				String artist = json.optString("artist", "");
				String desc = json.optString("desc", "");
				String keyWords = json.optString("keyWords", "");
				
				int price = json.optInt("price", 0);
				
				List<StoreItem> subItems = new ArrayList<StoreItem>();
				
				JSONArray jsonChildItems = json.optJSONArray("subItems");
					
				// A missing subItems key is treated as an empty array, so leaf items still pass
				// the size check below with 0 == 0.
				if( jsonChildItems == null )
					jsonChildItems = new JSONArray();
					
				if( jsonChildItems != null ) {
					for (int i = 0; i < jsonChildItems.length(); i++) {
						JSONObject jsonChild = jsonChildItems.getJSONObject(i);
						StoreItem item = fromJson( jsonChild );
						// A null child ends the loop early, leaving subItems shorter than the
						// array, so the size check rejects the parent.
						if( item != null )
							subItems.add(item);
						else
							break;
					}
					
					// only build the item when every sub item could be parsed
					if( jsonChildItems.length() == subItems.size() ) {
					
						return new StoreItem(uuid, name, 
									nameVisible, 
									visible, 
									gamePaused, 
									gameRotation, 
									gameProgress, 
									gameCut, 
									hidePrice, 
									thumbnail, 
									animateThumbnail, 
									image, 
									assetImage, 
									badge, 
									recommendedCut, 
									price, 
									callToAction,
									deletable,
									timestamp,
									order,
									artist,
									desc,
									keyWords,
									subItems);
						
					}
				}
			}
			
		}catch(Exception ex){
			// Errors are logged and swallowed; the caller only sees the null return.
			AppUtils.getExceptionMessage(ex);
		}
		
		return null;
	}
	
	/**
	 * Omits every key whose value equals its default, and fromJson applies the same defaults, so
	 * those values survive the round trip. Sub items serialize recursively, and any that return
	 * null are dropped. Any exception yields null instead of a partially filled object.
	 */
	public JSONObject toJson(){
		
		JSONObject json = null;
		try{
			json = new JSONObject();
			
			putString(json, "uuid", uuid, "");
			putString(json, "name", name, "");
			putBoolean(json, "nameVisibility", nameVisible, false);
			putBoolean(json, "visibility", visible, true);
			
			putBoolean(json, "gamePaused", gamePaused, false);
			putBoolean(json, "gameRotation", gameRotation, false);
			putInt(json, "gameProgress", gameProgress, 0);
			putString(json, "gameCut", gameCut, "");
			
			// Written only when true, which matches fromJson's false default for this key.
			putBoolean(json, "hidePrice", hidePrice, false);
			putString(json, "thumbnail", thumbnail, "");
			putInt(json, "animateThumbnail", animateThumbnail, 0);
			putString(json, "image", image, "");
			putString(json, "assetImage", assetImage, "");
			putString(json, "badge", badge, "");
			
			putString(json, "recommendedCut", recommendedCut, "");
			
			putInt(json, "price", price, 0);
			
			putString(json, "callToAction", callToAction, "");			

			
			putBoolean(json, "deletable", deletable, DEFAULT_DELETABLE);
			
			putInt(json, "index", index, 0);
			
			putString(json, "artist", artist, "");
			putString(json, "desc", desc, "");
			// keywords are cleared and not written out
			keyWords = "";
			putString(json, "keyWords", "", "");
			
			putLong(json, "serverTimestamp", serverTimestamp, 0);
			
			JSONArray jsonSubItems = new JSONArray();
			
			// Each child's toJson runs with the same default-omitting rules.
			for (int i = 0; i < subItems.size(); i++) {
				JSONObject itemSubItem = subItems.get(i).toJson();
				if( itemSubItem != null )
					jsonSubItems.put(itemSubItem);
			}
			
			json.put("subItems", jsonSubItems);
			
		}catch(Exception ex){
			// Discards the half-built object so callers never receive a partial item.
			json = null;
			AppUtils.getExceptionMessage(ex);
		}
		
		return json;
	}
	
	/**
	 * An empty string signals that serialization failed.
	 */
	public String toJsonString(){
		JSONObject json = toJson();
		if( json != null )
			return json.toString();
		else
			return "";
	}
	
	/**
	 * Always forces a fresh local lookup, which also refreshes cachedLocalPath as a side effect.
	 */
	public Boolean hasLocalImage( Context context ){
		return (getLocalImagePath(context, true).length() > 0);
	}
	
	/**
	 * Prefers a local asset or downloaded file over the remote image URL. Only the first lookup
	 * honours reload; the second passes false to reuse the value just cached. If neither source
	 * exists, the cache stays empty and the search repeats on the next call.
	 */
	public String getDisplayImage( Context context, boolean reload ){
		
		if( cachedDisplayImage == null || cachedDisplayImage.length() == 0 || reload ) {
			
			cachedDisplayImage = "";
			
			if( getLocalImagePath(context, reload).length() > 0 )
				return cachedDisplayImage = getLocalImagePath(context, false);
			
			if( getImageUrl().length() > 0 )
				return cachedDisplayImage = getImageUrl();
			
		}			
		
		return cachedDisplayImage;
	}
	
	/**
	 * Tries four sources in order: the bundled thumbnail asset (for items with sub items only),
	 * the local full image, the remote thumbnail URL, then the display image. For example, a leaf
	 * item with no local file, an empty thumbnail and a remote image falls through to
	 * getDisplayImage, which returns the remote image URL.
	 */
	public String getThumbnailPath( Context context, boolean reload ){
		
		if( cachedThumbnailPath == null || cachedThumbnailPath.length() == 0 || reload ) {
			
			cachedThumbnailPath = "";
					
			if( resolveAssetThumbnail(context, reload).length() > 0 )
				return cachedThumbnailPath = resolveAssetThumbnail(context, false);
			
			if( getLocalImagePath(context, reload).length() > 0 )
				return cachedThumbnailPath = getLocalImagePath(context, false);
			
			if( getThumbnailUrl().length() > 0 )
				return cachedThumbnailPath = getThumbnailUrl();
			
			if( getImageUrl().length() > 0 )
				return cachedThumbnailPath = getDisplayImage(context, reload);
			
		}			
		
		return cachedThumbnailPath;
	}
	
	private String resolveAssetThumbnail( Context context, boolean reload){
		
		if( cachedAssetPath == null || cachedAssetPath.length() == 0 || reload ) {
			
			cachedAssetPath = "";
			
			if( thumbnail != null && thumbnail.length() > 0 ) {
				
				if( thumbnail.indexOf("http://IMAGE_HOST_BASE_URL/") > - 1 && getSubItemCount() > 0 ) {
				
					int lastIndexOfurl = thumbnail.lastIndexOf("/");
					int lastIndexOfext = -1;
					
					if( lastIndexOfurl > -1 )
						lastIndexOfext = thumbnail.toLowerCase().indexOf(".jpg", lastIndexOfurl);
					
					if( lastIndexOfext > -1 ) {
						String pathCheck = "assets/thumbnails/" + thumbnail.substring(lastIndexOfurl + 1);
						if( AppUtils.assetOrFileExists(context, pathCheck) )
							cachedAssetPath = pathCheck.replace("assets/", "file:///android_asset/"); 
					}
					
				}
			}
		}
		
		return cachedAssetPath;
		
	}
	
	public String getLocalImagePath( Context context, boolean reload ){
		
		if( cachedLocalPath == null || cachedLocalPath.length() == 0 || reload ) {
			
			cachedLocalPath = "";
			
			if( getAssetImage().length() > 0 )
				if( AppUtils.assetOrFileExists(context, getAssetImage()) )
					return cachedLocalPath = getAssetImage().replace("assets/", "file:///android_asset/");
		
			if( getUuid().length() > 0 ) {
				String imagePath = AppUtils.getPuzzleImagesPath(context) + "/" + getUuid() + ".jpg";
				if( new File(imagePath).exists() )
					return cachedLocalPath = imagePath;
			}
			
		}
		
		return cachedLocalPath;
	}
	
	/**
	 * Swaps the image-host prefix for PuzzleApi.imageBaseUrl only when that base is set and
	 * contains http. Otherwise it returns the stored value unchanged.
	 */
	public String getImageUrl(){
		if( image != null && image.length() > 0 && image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 && PuzzleApi.imageBaseUrl != null && PuzzleApi.imageBaseUrl.indexOf("http") > -1 )
			return image.replace("http://IMAGE_HOST_BASE_URL/", PuzzleApi.imageBaseUrl);
		else
			return image;
	}
	
	/**
	 * Same substitution as getImageUrl, applied to the thumbnail field.
	 */
	public String getThumbnailUrl(){
		if( thumbnail != null && thumbnail.length() > 0 && thumbnail.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 && PuzzleApi.imageBaseUrl != null && PuzzleApi.imageBaseUrl.indexOf("http") > -1 )
			return thumbnail.replace("http://IMAGE_HOST_BASE_URL/", PuzzleApi.imageBaseUrl);
		else
			return thumbnail;		
	}
	
	/**
	 * Leaves the key out when the value equals the default ignoring case, or when the value or
	 * default is null, so a null field is simply omitted.
	 */
	private void putString(JSONObject json, String key, String value, String defaultValue) throws JSONException {
		if( json != null && key != null && key.length() > 0 && value != null && defaultValue != null && !value.equalsIgnoreCase(defaultValue) )
			json.put(key, value);
	}
	
	private void putInt(JSONObject json, String key, int value, int defaultValue) throws JSONException {
		if( json != null && key != null && key.length() > 0 && value != defaultValue )
			json.put(key, value);
	}
	
	private void putLong(JSONObject json, String key, long value, long defaultValue) throws JSONException {
		if( json != null && key != null && key.length() > 0 && value != defaultValue )
			json.put(key, value);
	}
	
	private void putBoolean(JSONObject json, String key, boolean value, boolean defaultValue) throws JSONException {
		if( json != null && key != null && key.length() > 0 && value != defaultValue )
			json.put(key, value);
	}
	
	public boolean isVisible(){
		return visible;
	}
	
	public void setBadge( String badge ){
		this.badge = badge;
	}
	
	public boolean isNameVisible(){
		return nameVisible;
	}
	
	public boolean isPriceVisible(){
		return !hidePrice;
	}
	
	public void setPriceVisible( boolean priceVisible ){
		this.hidePrice = !priceVisible;
	}
	
	public String getName(){
		return (name != null) ? name : "";
	}
	
	/**
	 * Values of 500 or below, including the default 0, count as not animated.
	 */
	public boolean isAnimated(){
		return animateThumbnail > 500;
	}
	
	public int getAnimateThumbnail() {
		return animateThumbnail;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getAssetImage(){
		return assetImage;
	}
	
	public String getUuid(){
		return (uuid != null) ? uuid : "";
	}
	
	public String getBadge(){
		return (badge != null) ? badge : "";
	}
	
	public boolean isGamePaused() {
		return gamePaused;
	}
	
	public String getGameCut() {
		return gameCut;
	}
	
	public boolean isGameRotation() {
		return gameRotation;
	}
	
	public int getGameProgress() {
		return gameProgress;
	}
	
	public String getRecommendedCut() {
		return recommendedCut;
	}
	
	public int getPrice(){
		return price;
	}
	
	public void setPrice( int price ){
		this.price = price;
	}
	
	public int getIndex(){
		return index;
	}
	
	/**
	 * Turns a null field into an empty string on first read and stores it, so later reads return
	 * that same value.
	 */
	public String getCallToAction() {
		if(callToAction == null)
			callToAction = "";
		return callToAction;
	}
	
	public boolean isDeletable() {
		return deletable;
	}
	
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}
	
	public long getServerTimestamp() {
		return serverTimestamp;
	}
	
	public void setServerTimestamp(long serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public String getArtist() {
		return artist;
	}

	public String getDesc() {
		return desc;
	}
	
	public int getSubItemCount(){
		return (subItems != null) ? subItems.size() : 0;
	}
	
	public List<StoreItem> getSubItems(){
		return subItems;
	}
	
	/**
	 * Identity is the uuid alone, compared ignoring case; cut, rotation and all other fields are
	 * ignored here, unlike in hashKey.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof StoreItem)
			return ((StoreItem)o).getUuid().equalsIgnoreCase(getUuid());  
		return false;
	}
	
	/**
	 * Deep copy through a JSON round trip, so runtime state (enabled, cached paths, database
	 * caches) starts fresh in the copy. Because it calls toJson, it also clears this item's
	 * keyWords. It returns this only if the round trip throws, and null if fromJson rejects the
	 * JSON.
	 */
	@Override
	public StoreItem clone(){
		try {
			return StoreItem.fromJson(toJson());
		} catch (Exception e) {
			AppUtils.getExceptionMessage(e);
		}
		return this;
	}
	
	/**
	 * Combines uuid, game cut and rotation, so one puzzle played with different settings gets
	 * different keys; for example, uuid a, cut 4x4 and rotation true hash the string a4x4true. The
	 * value is a 32-bit String hash widened to long, so distinct inputs can collide.
	 */
	public long hashKey() {
		String key = ((getUuid() != null) ? getUuid() : "NOT CORRECT");
		key += (getGameCut() != null) ? getGameCut() : "NA";
		key += String.valueOf( isGameRotation() );
		return key.hashCode();
	}
	
	public void setEnabled(boolean enabledFlag) {
		this.enabled = enabledFlag;
	}
	
	/**
	 * Sets the caches to empty rather than null; the getters treat both as unresolved, so the next
	 * call recomputes.
	 */
	public void clearCachedPaths() {
		cachedAssetPath = "";
		cachedLocalPath = "";
		cachedDisplayImage = "";
		cachedThumbnailPath = "";
	}
	
	/**
	 * Clears the database-derived caches recursively through every sub item, but leaves the image
	 * path caches untouched.
	 */
	public void resetCaches() {
		ownedState = -1;
		downloadedState = -1;
		favoriteState = -1;
		cachedHistory = null;
		cachedSubItemHistories = null;
		if( subItems != null && subItems.size() > 0 )
			for (int i = 0; i < subItems.size(); i++)
				subItems.get(i).resetCaches();
	}
	
	/**
	 * Queries only when the state is unknown or reload is set and a database instance exists.
	 * Without one, it returns the cached answer, or false if nothing is cached.
	 */
	public boolean isOwned( boolean reload ) {
		
		if(ownedState == -1 || reload)
			if(PuzzleListDatabase.hasInstance())
				ownedState = PuzzleListDatabase.getInstance().isPurchased( this.getUuid() ) ? 1 : 0;
		
		return ownedState == 1;
	}
	
	/**
	 * Same caching pattern as isOwned, using the database's download record.
	 */
	public boolean isDownloaded( boolean reload ) {
		
		if(downloadedState == -1 || reload)
			if(PuzzleListDatabase.hasInstance())
				downloadedState = PuzzleListDatabase.getInstance().isDownloaded( this.getUuid() ) ? 1 : 0;
		
		return downloadedState == 1;
	}
	
	/**
	 * Same caching pattern as isOwned, using the database's favourites.
	 */
	public boolean isFavorite( boolean reload ) {
		
		if(favoriteState == -1 || reload)
			if(PuzzleListDatabase.hasInstance())
				favoriteState = PuzzleListDatabase.getInstance().isFavourite( this.getUuid() ) ? 1 : 0;
		
		return favoriteState == 1;
	}
	
	/**
	 * Items with sub items return null unless reload is set. A history already cached is returned
	 * as is, even on reload.
	 */
	public PuzzleHistory getHistory( boolean reload ) {
		if( getSubItemCount() != 0 && !reload )
			return null;
		// Returns null when no database instance exists and nothing has been cached.
		if( cachedHistory == null && PuzzleListDatabase.hasInstance() )
			cachedHistory = PuzzleListDatabase.getInstance().getRemoteItem( this.getUuid() );
		return cachedHistory;
	}
	
	/**
	 * The reverse of getHistory: only items with sub items query, unless reload is set.
	 */
	public List<PuzzleHistory> getSubItemHistories( boolean reload ) {
		if( getSubItemCount() <= 0 && !reload )
			return null;
		if( cachedSubItemHistories == null && PuzzleListDatabase.hasInstance() )
			cachedSubItemHistories = PuzzleListDatabase.getInstance().getRemoteDetails( this.getUuid() );
		return cachedSubItemHistories;
	}
	
	/**
	 * Builds an item from stored catalog JSON, overlays this play session's pause, rotation, cut
	 * and progress, and resets the display fields (name, badge, price, recommended cut,
	 * visibility, timestamp) to fixed values. Returns null for empty input, bad JSON, or when
	 * fromJson rejects the result.
	 */
	public static StoreItem fromCutData( String json, boolean gamePaused, boolean gameRotation, String  gameCut, int gameProgress ) {
		StoreItem newitem = null;
		
		try{
			if( json != null && json.length() > 0 ) {
				JSONObject jsonobj = new JSONObject(json);
				jsonobj.put("gamePaused", gamePaused);
				jsonobj.put("gameRotation", gameRotation);
				jsonobj.put("gameCut", gameCut);
				jsonobj.put("gameProgress", gameProgress);
				jsonobj.put("name", "");
				jsonobj.put("recommendedCut", "");
				jsonobj.put("nameVisibility", false);
				jsonobj.put("visibility", true);
				jsonobj.put("badge", "");
				jsonobj.put("hidePrice", true);
				jsonobj.put("price", 0);
				jsonobj.put("animateThumbnail", 0);
				jsonobj.put("deletable", false);
				jsonobj.put("serverTimestamp", 0);
				
				newitem = StoreItem.fromJson(jsonobj);	
				
			}
			
		}catch(Exception ex){
			AppUtils.getExceptionMessage(ex);
		}
		
		return newitem;
	}
	
	/**
	 * Builds an item from an existing image file, using the path as thumbnail, image and asset
	 * image; the name is shown only when non-empty. Returns null when the name is null, the uuid
	 * or path is empty, or the file is missing. The price is hidden and the server timestamp is 0,
	 * which UserPurchaseList counts as unsynced.
	 */
	public static StoreItem create(String name, String uuid, String imagePath, boolean deletable) {
		
		StoreItem newitem = null;
		
		try{
			if( name != null && uuid != null && uuid.length() > 0 && imagePath != null && imagePath.length() > 0 ) {
				File file = new File(imagePath);
				if( file.exists() ) {
					boolean nameVisible = (name.length() > 0);
					List<StoreItem> subItems = new ArrayList<StoreItem>();
					newitem = new StoreItem(uuid, name, nameVisible, true, 
												false,
												false,
												0,
												"",
												true, imagePath, 0, imagePath, imagePath, "", "", 0, "", deletable, 0, 0, "", "", "", subItems);
					
				}
			}
			
		}catch(Exception ex){
			AppUtils.getExceptionMessage(ex);
		}
		
		return newitem;
	}
	
	/**
	 * Builds a minimal item from a history entry, with remote thumbnail and image URLs made from
	 * PuzzleApi.imageBaseUrl and the puzzle uuid; a non-empty local image URL from the entry
	 * replaces both. For example, uuid p1 with no local image gives <base>thumbnails/p1.jpg and
	 * <base>images/p1.jpg.
	 */
	public static StoreItem fromImageSource( HistoryEntry item, Context context ) {
		
		StoreItem newitem = null;
		
		try{
			if( item != null ) {
				
				String thumbnail = PuzzleApi.imageBaseUrl + "thumbnails/" + item.getPuzzleUuid() + ".jpg";
				String image = PuzzleApi.imageBaseUrl + "images/" + item.getPuzzleUuid() + ".jpg";
				String assetImage = item.getPuzzleImageUrl(context);
				
				List<StoreItem> subItems = new ArrayList<StoreItem>();
				
				if( assetImage != null && assetImage.length() > 0 ) {
					thumbnail = assetImage;
					image = assetImage;
				}
						
				newitem = new StoreItem(item.getPuzzleUuid(), "", false, true, 
												false,
												false,
												0,
												"",
												true, thumbnail, 0, image, assetImage, "", "", 0, "", false, 0, 0, "", "", "", subItems);
			}
			
		}catch(Exception ex){
			AppUtils.getExceptionMessage(ex);
		}
		
		return newitem;
	}
	
	/**
	 * Detects changed catalog entries field by field, comparing strings without regard to case.
	 * Sub items are compared only by count, and game state, price visibility, deletable,
	 * timestamps, artist, desc and call to action are not compared.
	 */
	public boolean isSameAs( StoreItem previousItem ) {
		return 	
				this.uuid.equalsIgnoreCase(previousItem.uuid) && 
				this.name.equalsIgnoreCase(previousItem.name) && 
				this.index == previousItem.index && 
				this.nameVisible == previousItem.nameVisible && 
				this.visible == previousItem.visible && 
				this.animateThumbnail == previousItem.animateThumbnail &&
				this.thumbnail.equalsIgnoreCase(previousItem.thumbnail) &&
				this.image.equalsIgnoreCase(previousItem.image) &&
				this.assetImage.equalsIgnoreCase(previousItem.assetImage) &&
				this.badge.equalsIgnoreCase(previousItem.badge) &&
				this.price == previousItem.price &&
				this.getSubItemCount() == previousItem.getSubItemCount()
				;
	}
	
}
