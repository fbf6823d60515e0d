/*
 * Bridges a Unity game to an in-app billing implementation supplied by a subclass. The
 * Unity-facing calls Init, RequstProducts and PurchaseProduct post their work to the main thread.
 * There they parse JSON arguments and pass plain values to protected hooks, which do nothing here.
 * A subclass overrides those hooks and reports back through PurchaseComplete, PurchaseCancel,
 * PurchaseFail, RequestProductsFail and RecieveProductInfo. Each report reaches Unity by a
 * reflective call to UnityPlayer.UnitySendMessage, aimed at the game object named in the shared
 * static UnityGameObjName, which Init sets.
 */
package com.torvotia.googlepayiap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP {

	public static final String LoggingTag = "[LibGPIAP] ";
	/**
	 * Bound to the main looper, so every posted runnable runs on the UI thread in the order it was
	 * posted.
	 */
	protected Handler uiHandler = new Handler(Looper.getMainLooper());
	// 游戏Object名字
	public static String UnityGameObjName="GooglePayIAP";
	
	////////////////////////////////////////  供 UnityActivity调用  ///////////////////////////////
	public void Init(final String gameObjName, final String googlePlayPublicKey){
		OutputLog("Init："+gameObjName+"*****"+googlePlayPublicKey);
		// The name is assigned inside the posted runnable, so requests posted after Init run after
		// it and already see the new object name.
		uiHandler.post(	new Runnable() {					
			public void run() {
				UnityGameObjName=gameObjName;
				OnInitHandle(googlePlayPublicKey);
			}
		});		
	}
	
	/**
	 * Reports no support here; a subclass must override this to report otherwise.
	 */
	public boolean IsIAPSupported() {
		return false;
	}
	/**
	 * Runs on the main thread with the key given to Init; a subclass starts its billing setup
	 * here.
	 */
	protected void OnInitHandle(String googlePlayPublicKey){}	
	////////////////////////////////////////////////////////////////////////////////////////

	public void OutputLog(final String msg, final Boolean showToast)
	{
		Log.d(LoggingTag, msg);
		// The toast is shown from the main thread because Toast needs a looper thread; the log
		// line is written at once.
		uiHandler.post(	new Runnable() {					
			public void run() {
				if (showToast) {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();					
				}
		    }		
		});
	}
	public void OutputLog(String msg)
	{
		OutputLog(msg, false);
	}
	
	////////////////////////////////////////  供 OnInitHandle  ///////////////////////////////

	// 请求产品信息，json格式： {
	//	"productIds": [
	//		"product1",
	//		"product2",
	//		"product3",
	//		"product4",
	//		"product5"
	//		]
	//	}
	public final void RequstProducts(final String idsJson) {
		uiHandler.post(	new Runnable() {
			public void run() {
				// ids stays null when any parse step throws, which selects the failure branch. An
				// empty productIds array gives a zero-length array that still reaches
				// OnRequstProducts. For example, {"productIds":["a","b"]} yields ["a","b"].
				String[] ids = null;
				try {
					JSONObject json = new JSONObject(idsJson);
					JSONArray productsJson = json.getJSONArray("productIds");
					ids = new String[productsJson.length()];
					for (int i = 0; i < productsJson.length(); i++) {
						ids[i] = productsJson.getString(i);
					}
				} catch (Exception e) {
					OutputLog("RequstProducts数据传输错误："+e.getMessage());
				}
		        if (ids!=null) {
		        	OnRequstProducts(ids);
		        } else {
		        	// The raw input string is what Unity receives as the failure payload.
		        	RequestProductsFail("RequstProducts数据解析错误："+idsJson);
		        }
			}
		});        		
	}
	/**
	 * A subclass should answer through RecieveProductInfo or RequestProductsFail; both send their
	 * result to Unity.
	 */
	protected void OnRequstProducts(String[] ids) {
	}
	
	// 购买产品，json格式：{
	//        "productId": "product1",
	//        "isConsumable": true
	//    }
	final public void PurchaseProduct(final String productJson) {
		uiHandler.post(	new Runnable() {
			public void run() {
		    	// A parse error, or an exception thrown by OnPurchaseProduct, is logged and reaches
		    	// Unity as PurchaseFail, without a productId when none was read.
		    	String productId = null;
		    	// productId is read before isConsumable. So {"productId":"p1"} with no
		    	// isConsumable key still fails with productId p1 in the payload.
		    	try {
		    		JSONObject productJsonObj = new JSONObject(productJson);
		    		productId = productJsonObj.getString("productId");
		    		boolean isConsumable = productJsonObj.getBoolean("isConsumable");
		            OnPurchaseProduct(productId, isConsumable);
		        } catch (Exception e) {
		           OutputLog("PurchaseProduct数据传输错误："+e.getMessage());
		           PurchaseFail(productId, e.getMessage());
		        }
				
			}
		});
	}
	/**
	 * Called on the main thread; anything it throws is turned into PurchaseFail by
	 * PurchaseProduct.
	 */
	protected void OnPurchaseProduct(String productID, boolean consumable) {
	}
	
	protected void PurchaseComplete(final String jsonData)
	{
		OutputLog("购买成功："+jsonData);
		SendUnityMessage("PurchaseComplete", jsonData);
	}
	protected void PurchaseCancel(final String jsonData)
	{
		OutputLog("购买取消："+jsonData);
		SendUnityMessage("PurchaseCancel", jsonData);
	}
	protected void PurchaseFail(final String productId, final String errorInfo)
	{
		OutputLog("购买失败："+productId+", 原因："+errorInfo);
		try {
			JSONObject json=new JSONObject();
			json.put("productId", productId);
			json.put("error", errorInfo);
			SendUnityMessage("PurchaseFail", json.toString());
		} catch (JSONException e) {
			OutputLog("PurchaseFail数据错误："+e.getMessage());
		}
	}	
	
	/**
	 * The string is forwarded unchanged, under the Unity method name RequestProductFail rather
	 * than this method's name.
	 */
	protected void RequestProductsFail(final String productIDs)
	{
		SendUnityMessage("RequestProductFail", productIDs);
	}
	
	// 返回产品列表 Msg格式 {
	//		“skuItems”：[
	//		{"productId": 产品id,
	//			"title":产品标题,
	//			"desc":产品描述,
	//			"price":美元标准价格,
	//			"formatPrice":格式化后的价格,
	//			"priceCurrencyCode":价格货币代码
	//			"skuType":类型，订阅或者内购
	// 		},
	//			.....
	//		]
	//		"invalidIds" :未找到信息的产品ID , json数组
	// }
	protected void RecieveProductInfo(ArrayList<SKUItem> productInfoArray, ArrayList<String> invalidProductIDs){
		// Both arrays keep list order, and empty lists give empty arrays. One item and no invalid
		// IDs give {"skuItems":[{...}],"invalidIds":[]}. SKUItem fields that are null are left
		// out, because JSONObject.put with a null value stores no mapping.
		JSONObject json = new JSONObject();
		try {
			JSONArray products = new JSONArray();
			for (int i = 0; i < productInfoArray.size(); i++) {
				SKUItem item = productInfoArray.get(i);
				JSONObject product = new JSONObject();
				product.put("productId", item.productID);
				product.put("title", item.title);
				product.put("desc", item.desc);
				product.put("price", item.price);
				product.put("formatPrice", item.formattedPrice);
				product.put("priceCurrencyCode", item.priceCurrencyCode);
				product.put("skuType", item.skuType);
				products.put(product);
			}
			JSONArray invalidIds = new JSONArray();
			for (int i = 0; i < invalidProductIDs.size(); i++) {
				invalidIds.put(invalidProductIDs.get(i));
			}
			json.put("skuItems", products);
			json.put("invalidIds", invalidIds);
		} catch (JSONException e) {
			OutputLog("Json数据错误："+e.getMessage());
		}
		// If a JSONException stopped the build, whatever was filled in so far is still sent.
		String jsonStr=json.toString();
		OutputLog("当前产品信息："+jsonStr);
		SendUnityMessage("RecieveProductInfo", jsonStr);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////   公用方法   ////////////////////////////////////////////	
	public void SendUnityMessage(String methodName, String parameters) {
		// methodName must match a method on the Unity game object, since it is sent as a plain
		// string.
		CallUnity(UnityGameObjName, methodName, parameters);
	}
	
	public Activity CurrentActivity(){
		return getActivity();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	///////////////////////////////////    后台工作区     ///////////////////////////////////////////////
	private Activity unityActivity;
	private Context context;
	
	/**
	 * Returns true only when the invoke finished without throwing. The class object passed as
	 * receiver is ignored because UnitySendMessage is static. Lookup errors are printed to
	 * standard output, not logcat, and then false is returned.
	 */
	boolean CallUnity(String goName, String functionName, String parameters) {
		try {
			Class classUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			Method m = classUnityPlayer.getMethod("UnitySendMessage", 
					String.class, String.class, String.class);
			m.invoke(classUnityPlayer, goName, functionName, parameters);
			return true;
		}
		catch(ClassNotFoundException cnfe) {
			System.out.println(cnfe.getMessage());
		}
		catch(NoSuchMethodException nsme) {
			System.out.println(nsme.getMessage());
		}
		catch(IllegalAccessException iae) {
			System.out.println(iae.getMessage());
		}
		catch(InvocationTargetException ite) {
			// errors thrown inside the Unity call are ignored
		}
		
		return false;
	}

	/**
	 * The activity is cached after the first successful lookup. While the lookup keeps failing,
	 * each call retries it and returns null.
	 */
	Activity getActivity() {
		if (unityActivity == null ) {
			// unity plug in
			try {
				Class classUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				context = unityActivity = (Activity)classUnityPlayer.getDeclaredField("currentActivity").get(classUnityPlayer);
			}
			catch(ClassNotFoundException cnfe) {
				System.out.println(cnfe.getMessage());
			} 
			catch(IllegalAccessException iae) {
				System.out.println(iae.getMessage());
			} 
			catch(NoSuchFieldException nsfe) {
				System.out.println(nsfe.getMessage());
			}

		}
		
		return unityActivity;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////	
}
