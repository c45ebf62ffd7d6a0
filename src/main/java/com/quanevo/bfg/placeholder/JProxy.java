/*
 * Gives native code Java-side services through static methods. Most of them forward to the
 * GameActivity or App singletons, so they assume those already exist. The rest work out storage
 * paths, system details and network state themselves. m_srDocumentsPath and
 * m_srExternalResourcesPath cache the first path found, and an empty string means it has not been
 * found yet. Several calls that touch views or the gallery are posted with runOnUiThread.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quanevo.bfg.placeholder.utils.ImageGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * JProxy jest wrapperem na metody dostępne z poziomu Javy, które mają być wywoływalne z 
 * natywnych kodów hge (JNI)
 *
 */
public class JProxy {

	/**
	 * Filled by getDocumentsPath. It stays empty while the external files directory is
	 * unavailable, so later calls try again.
	 */
	public static String m_srDocumentsPath = "";
	/**
	 * Filled by getExternalResourcesPath once a storage holds the pak file. Until then each call
	 * scans the storages again.
	 */
	public static String m_srExternalResourcesPath = "";
	
	/**
	 * Zwraca pełną ścieżkę do aktualnie uruchamianego pliku apk.
	 */
	public static String getApkPath() {
		// Scans every installed application for this app's package name, ignoring case, and
		// returns its sourceDir. It returns null if nothing matches.
		PackageManager pm = App.getApp().getPackageManager();
		List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
		Iterator<ApplicationInfo> iter = installedApps.iterator();
		String appPackageName = App.getApp().getPackageName();
		
		while(iter.hasNext())
		{
			ApplicationInfo info = iter.next();
			if(info.packageName.equalsIgnoreCase(appPackageName))
				return info.sourceDir;
		}
		
		return null;
	}

	/**
	 * Zwraca ścieżkę do katalogu w którym powinny chodzić sejwy
	 */
	public static String getDocumentsPath() {
		if(!m_srDocumentsPath.isEmpty())
			return m_srDocumentsPath;

		// getExternalFilesDir can return null, for example when the storage is not mounted. The
		// method then returns the empty cached value.
		File externalDirectory = App.getApp().getExternalFilesDir(null);
		if(externalDirectory != null) {
			externalDirectory.mkdirs();
			m_srDocumentsPath = externalDirectory.getAbsolutePath();
		}

		return m_srDocumentsPath;
	}
	
	/**
	 * 
	 * Zwraca ścieżkę do miejsca w którym powinny być wszystkie rozpakowane resourcy gry
	 */
	public static String getExternalResourcesPathMainObb() {
		return GameActivity.getGameActivity().getExternalResourcesPathMainObb();
	}
	
	/**
	 * 
	 * Zwraca ścieżkę do katalogu w którym mogą być zapisywane pliki obrazkowe.
	 */
    public static String getExternalImagesPath()
    {
        // Makes Pictures first and then the subfolder, because mkdir creates only one level. The
        // returned path ends with a slash whether or not either mkdir succeeded.
        String path  = Environment.getExternalStorageDirectory ().toString();
        String ext = "/Pictures";

        
        File folder = new File(path+ext);
        if(!folder.exists())
            folder.mkdir();
        
        ext = "/Pictures/Mystery of Myth";
        folder = new File(path+ext);
        if(!folder.exists())
            folder.mkdir();
        
        path  = Environment.getExternalStorageDirectory ().toString();
        path +="/Pictures/Mystery of Myth";

        return path+"/";	
    }
    
    /**
     * Zwraca ścieżkę do katalogu w którym logi mogą chodzić.
     * @throws Exception
     */
    public static String getLogsPath() throws Exception {
		final String logPathSubPath = "/QuaneVo/"+App.getApp().getPackageName()+"/logs/";

		// Możemy mieć problemy z dostępem do karty pamięci na niektórych urządzeniach.
		// Najpierw próbujemy zapisać do publicznego katalogu dla Download'ów na karcie pamięci.
		// Musimy mieć uprawnienia zapisu na karcie pamięci w celu zapisu tam logów.
		// Jeżeli nie będzie to możliwe zapiszemy na wewnętrznej pamięci urządzenia.

		final String logsPaths[] = {
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+logPathSubPath,
				App.getApp().getFilesDir().getPath()+"/logs/"};

		// Uses the public Downloads folder first, then the app's internal files directory. A
		// candidate counts only if it is readable and writable after mkdirs. When neither passes,
		// the method throws.
		for (String logsPath : logsPaths) {
			File logsDirectory = new File(logsPath);
			logsDirectory.mkdirs();

			if (!logsDirectory.canWrite() || !logsDirectory.canRead()) {
				continue;
			}

			return logsPath;
		}

		throw new Exception(
				"getLogsPath() is unable to find appropriate logs directory. You should check permissions or something...");
    }
    
    /**
     * The image bytes are captured by reference and written later on the UI thread, so the caller
     * must not reuse the array before the task runs.
     */
    public static void setImageToGallery(final String filePath,final byte[] pImageData, final int nImageDataSize){
    	GameActivity.getGameActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				ImageGallery.setImageToGallery(filePath,pImageData,nImageDataSize);
			} 
    	});
    	
    }
	
	
	public static boolean checkIfFileExist(String sFilepath) {
		File file = new File(sFilepath);
		// A directory with this name counts as missing.
		if (file.exists() && !file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Zwraca ścieżkę do katalogu w którym powinny leżeć resourcy gry
	 */
	public static String getExternalResourcesPath() {

	    if(!m_srExternalResourcesPath.isEmpty()){
	    	return m_srExternalResourcesPath;
	    }

	    String packageName = App.getApp().getPackageName();

	    List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList();

	    // For a storage path such as /storage/emulated/0, this checks
	    // /storage/emulated/0/android/obb/<package>/1024.pak. The first storage in list order that
	    // holds the file wins.
	    for(int i = 0; i <storages.size(); ++i){

	    	String path = storages.get(i).path+"/android/obb/"+packageName;

			if (checkIfFileExist(path+"/1024.pak")) {
				m_srExternalResourcesPath = path;
				break;
			}
	    }
	    
		return m_srExternalResourcesPath;
	}

	/**
	 * @return rodzime dane o systemie w którym odpalamy aplikację. Zwraca w formacie JSON
	 */
	public static String getSystemInfo() {
		// Builds the JSON by string concatenation with a fixed key order. Every value is quoted,
		// api_level included, and model_product has no trailing comma because it closes the
		// object. For example, kernel_version becomes os.version followed by
		// Build.VERSION.INCREMENTAL in parentheses.
		String info = "{ \n";

		String tmp = "";

		// Cechy systemu operacyjnego:
		tmp = System.getProperty("java.vendor");
		info += "\"vendor\": \"" + tmp + "\",\n";

		tmp = System.getProperty("java.vendor.url");
		info += "\"vendor_url\": \"" + tmp + "\",\n";

		tmp = System.getProperty("os.name");
		info += "\"name\": \"" + tmp + "\",\n";

		tmp = System.getProperty("os.arch");
		info += "\"architecture\": \"" + tmp + "\",\n";

		tmp = System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
		info += "\"kernel_version\": \"" + tmp + "\",\n";

		tmp = Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
		info += "\"codename\": \"" + tmp + "\",\n";

		tmp = String.valueOf(Build.VERSION.SDK_INT);
		info += "\"api_level\": \"" + tmp + "\",\n";

		tmp = Build.MANUFACTURER;
		info += "\"manufacturer\": \"" + tmp + "\", \n";

		tmp = Build.DEVICE;
		info += "\"device\": \"" + tmp + "\",\n";

		tmp = Build.MODEL + " (" + Build.PRODUCT + ")";
		info += "\"model_product\": \"" + tmp + "\"\n}";

		return info;
	}

	/**
	 * Zwraca managera ASSET'ów z którego można np. otwierać ustawaione w APK askety.
	 */
	public static AssetManager getAssetManager()
	{
		return GameActivity.getGameActivity().getAssets();
	}
	
	/**
	 * Checks Wi-Fi, then mobile, then the active network, and returns true at the first one that
	 * is connected. getNetworkInfo can return null for a network type the device lacks, so each
	 * lookup is null-checked.
	 */
	public static boolean hasConnection() {
		boolean WIFI = false;
		boolean MOBILE = false;
		NetworkInfo info;
		
		ConnectivityManager cm = (ConnectivityManager) App.getApp().getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if(networkInfo != null)
		{
			WIFI = networkInfo.isConnected();
			if(WIFI)
				return true;
		}
		
		networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if(networkInfo != null)
		{
			MOBILE  = networkInfo.isConnected();
			if(MOBILE)
				return true;
		}
		
		info = cm.getActiveNetworkInfo();

		if (info != null)
		{
			if (info.isConnected()) 
			{
	        	return true;
	        }
		}
			
		return false;
	}

	/* 
	 * funkcje standardowe
	 */
	public static void showMoreGames(String a) {
		GameActivity.getGameActivity().showMoreGames(a);
	}

	public static void ExitGame() {
		GameActivity.getGameActivity().ExitGame();
	}

	public static void rateDialog() {
		GameActivity.getGameActivity().rateDialog();
	}

	public static void rateGame()
	{
		GameActivity.getGameActivity().rateApp();
	}

	public static void sendMail(String mail) {
		GameActivity.getGameActivity().sendMail(mail);
	}

	public static void showPage(String page) {
		GameActivity.getGameActivity().showPage(page);
	}
	public static String acceptAdsOffer(int type){
		return GameActivity.getGameActivity().acceptAdsOffer(type);
	}
	
	public static void showDominiAppPage(String crossName) {
		GameActivity.getGameActivity().showDominiAppPage(crossName);
	}
	
	/**
	 * Reads the activity field directly, with no synchronisation.
	 */
	public static int getGameUnlockState(){
		return GameActivity.getGameActivity().m_nUnlockState;
	}

	public static boolean isGoogleStore() {
		return GameActivity.getGameActivity().isGoogleStore();
	}

	public static boolean isAppRated() {
		return GameActivity.getGameActivity().isAppRated();
	}

	public static void unlockGame(String productId) {
		GameActivity.getGameActivity().unlockGame(productId);
	}
	
	public static void saveUnlockState(final int level){
		GameActivity.getGameActivity().saveUnlockState(level);
	}

	/**
	 * Native code's resetPurchase maps to deUnlockGame on the activity.
	 */
	public static void resetPurchase(){
		GameActivity.getGameActivity().deUnlockGame();
	}

	/**
	 * Splits the list on semicolons. StringTokenizer skips empty tokens, so "a;;b" requests only a
	 * and b. All ids are requested as the "inapp" type.
	 */
	public static void requestPurchaseItemInfo(String sProductsIds) {
		StringTokenizer tokenizer = new StringTokenizer(sProductsIds, ";");
		ArrayList<String> items = new ArrayList<String>(tokenizer.countTokens());

		while (tokenizer.hasMoreTokens()) {
			items.add(tokenizer.nextToken());
		}

		String[] productIds = new String[items.size()];
		productIds = items.toArray(productIds);
		GameActivity.getGameActivity().getBillingService().requestDetails(productIds, "inapp");
	}

	public static void startPurchaseItem(String productId, String payload){
		GameActivity.getGameActivity().purchaseInGameStoreItem(productId, payload);
	}
	public static void consumePurchaseItem(String purchaseToken){
		GameActivity.getGameActivity().getBillingService().consume(purchaseToken);
	}

	public static void acknowledgePurchaseItem(String purchaseToken){
		GameActivity.getGameActivity().getBillingService().acknowledge(purchaseToken);
	}

	public static void loadInterstitialAds()
	{
		GameActivity.getGameActivity().getVideoAdsManager().loadInterstitialAds();
	}
	
	public static void debugAds()
	{
		GameActivity.getGameActivity().getVideoAdsManager().debugAds();
	}
	
	public static void showVideoAds(String name)
	{
		GameActivity.getGameActivity().getVideoAdsManager().showVideoAds(name);
	}

	public static void showInterstitialAds(String name)
	{
		GameActivity.getGameActivity().getVideoAdsManager().showInterstitialAds(name);
	}
	
	public static void showInterstitialAds()
	{
		GameActivity.getGameActivity().getVideoAdsManager().showInterstitialAds();
	}

	/**
	 * Inner constants. The values are not in declaration order: GameEndRegistered is 3 but comes
	 * after SerialBanner, which is 4.
	 */
	class AdsType
	{
		final public static int Trailer 			= 1,
								Banner 	 			= 2,
								SerialBanner 		= 4,
								GameEndRegistered 	= 3,
				                MoreGames           = 5;
	}

	/**
	 * Disabling the sleep timer means keeping the screen on. The flag is set on the UI thread
	 * because it changes the view.
	 */
	public static void DisableSleepTimer()
	{
		GameActivity.getGameActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				GameActivity.getGameActivity().mView.setKeepScreenOn(true);
			}
		});

	}

	public static void EnableSleepTimer()
	{
		GameActivity.getGameActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				GameActivity.getGameActivity().mView.setKeepScreenOn(false);
			}
		});
	}

	/**
	 * Returns only the language part of the default locale, such as "en" for en_US.
	 */
	public static String getSystemLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	/**
	 * The Boolean is unboxed, so passing null throws a NullPointerException.
	 */
	public static void showVirtualKeyboard(Boolean visibility){
		InputMethodManager imm = (InputMethodManager) App.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(visibility){
			// Showing forces the soft keyboard on. Hiding uses the window token of the view that
			// currently has focus, or of the game view when no view has.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			View focus = GameActivity.getGameActivity().getCurrentFocus();
			imm.hideSoftInputFromWindow((focus != null ? focus : GameActivity.getGameActivity().mView).getWindowToken(), 0);
		}
	}

	public static void checkAssets() {
		GameActivity.getGameActivity().checkAssets();
	}

	public static void showAssetDownLoadUI(){
		GameActivity.getGameActivity().showAssetDownLoadUI();
	}
	public static void showLoadingScreen(){
		GameActivity.getGameActivity().showLoadingScreen();
	}

	public static void removeLoadingScreen(){
		GameActivity.getGameActivity().removeLoadingScreen();
	}
	/**
	 * Native code's restorePurchases maps to restorePurchasesFromNative on the activity.
	 */
	public static void restorePurchases(){
		GameActivity.getGameActivity().restorePurchasesFromNative();
	}
	public static void showGDPR() {
		GameActivity.getGameActivity().showConsentFormIfAvailable();
	}

}
