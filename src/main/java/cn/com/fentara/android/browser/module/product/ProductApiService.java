/*
 * Wraps the product-catalogue web interfaces, turning downloaded or cached JSON into filter
 * criteria, brand lists, serial details and search results. One shared instance is obtained
 * through getInstance, which also records the application context that later file and asset reads
 * depend on, so getInstance must be called before any brand lookup. The filter flow runs
 * handleJsonData to fill the shared criterion map and item names, then createJson turns a map of
 * chosen values back into a query string. Brand data is read from a local copy, the HTTP cache or
 * a bundled asset, and is refreshed in the background once per instance.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.model.CarBrand;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarResult;
import cn.com.fentara.android.browser.model.CarSerial;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApiService {

	/**
	 * Resolved through Config once, when the class loads; the serial URL is later used as a prefix
	 * with the numeric id appended.
	 */
	public static  String GET_SELECTMACHINE_LIST_URL = Config
	.getInterface("intf-product-choose-option-json");

	public static  String GET_SELECT_RESULT_URL = Config
	.getInterface("intf-product-choose-search");

	public static  String GET_BRAND_LIST_URL = Config
	.getInterface("intf-product-list-json");

	public static  String GET_SERIAL_LIST_URL = Config
	.getInterface("intf-product-serials-json");

	public static  String GET_PRODUCT_DETAILS_URL = Config
	.getInterface("intf-product-model-details");

	public static  String GET_PICTURE_LIST_URL = Config
	.getInterface("intf-product-picture-json");

	public static  String GET_SERIALGROUP_LIST_URL = Config
	.getInterface("intf-product-brand-group-json");
	
	/**
	 * Names both the copy kept in the app files directory and the bundled asset used as the last
	 * fallback.
	 */
	private static final String configFileName = "product.config";
	
	private static Context appContext = null;
	
	/**
	 * Counts getInstance calls since the instance was created: the creating call leaves it at 0
	 * and the next call makes it 1, which is when getBrandList starts its background refresh.
	 */
	private static int executeCount = 0;

	private static ProductApiService instance = null;

	/**
	 * Shared across handleJsonData calls and never cleared, so entries from earlier URLs stay in
	 * it.
	 */
	private HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> maps = null;

	private List<ProductSelectAttribute> lists = null;

	/**
	 * Criterion names in the order the JSON lists them, which the HashMap keys do not keep.
	 */
	private List<String> selectItems = null;

	private List<CarBrand> carBrands = null;
	

	private ProductApiService() {
		selectItems = new ArrayList<String>();
		maps = new HashMap<ProductSelectAttribute, List<ProductSelectAttribute>>();
	}

	/**
	 * get select machine selectItems;
	 * @return
	 */
	public List<String> getSelectItems() {
		return selectItems;
	}

	/**
	 * get instance
	 * 
	 * @return
	 */
	public static synchronized ProductApiService getInstance(Context context) {
		// Kept on every call, so the latest caller's application context is the one used for file
		// and asset access.
		appContext = context.getApplicationContext();
		executeCount++;
		if (instance == null) {
			// Resetting here means a fresh instance, including one created after dispose, needs
			// one more getInstance call before the refresh in getBrandList fires.
			executeCount = 0;
			instance = new ProductApiService();
		}
		return instance;
	}

	/**
	 * dispose
	 */
	public void dispose() {
		instance = null;
	}

	/**
	 * create HashMap <ProductSelecAttribute,List <ProductSelecAttribute>>
	 * object
	 * 
	 * @return
	 * @throws JSONException
	 */
	public HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> handleJsonData(
			String url) throws JSONException {

		// A null url skips all parsing and returns the shared map unchanged rather than null.
		if (url != null) {
			File jsonFile = null;
			try {
				jsonFile = HttpUtils.downloadWithCache(url, 1, 3600, false);
				if (jsonFile == null) {
					return null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// Download failures give null, unlike a null url, so callers can tell a failed
				// fetch from a skipped one.
				return null;
			}
			String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);

			if (jsonStr != null) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONArray criterionArray = jsonObject
						.getJSONArray("criterion");
				if (criterionArray == null) {
					return null;
				}
				// Replaced on each call, whereas the map below keeps accumulating.
				selectItems = new ArrayList<String>();
				for (int j = 0; j < criterionArray.length(); j++) {
					ProductSelectAttribute p = new ProductSelectAttribute();
					JSONObject jsonObj = (JSONObject) criterionArray.opt(j);

					String name = jsonObj.optString("name");
					String value = jsonObj.optString("value");
					p.setName(name);
					p.setValue(value);
					selectItems.add(name);
					lists = new ArrayList<ProductSelectAttribute>();
					JSONArray crisArray = jsonObj.getJSONArray("cris");

					ProductSelectAttribute p1 = new ProductSelectAttribute();
					// Each value list starts with this placeholder, so index 0 stands for the
					// choice of no filter and real options begin at index 1.
					p1.setName("不选");
					p1.setValue("不选");
					lists.add(p1);
					for (int i = 0; i < crisArray.length(); i++) {
						p1 = new ProductSelectAttribute();
						JSONObject crisObj = (JSONObject) crisArray.opt(i);
						p1.setCount(crisObj.optString("count"));
						p1.setName(crisObj.optString("name"));
						p1.setValue(crisObj.optString("value"));
						// optString never returns null, so fall back to "cId" when "criId" is empty
						p1.setCriId("".equals(crisObj.optString("criId")) ? crisObj
								.optString("cId")
								: crisObj.optString("criId"));
						lists.add(p1);
					}
					maps.put(p, lists);

				}
			}
		}
		return maps;
	}

	/**
	 * create json string object
	 * 
	 * @param datas
	 * @return
	 */
	public String createJson(
			HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> datas) {
		// Only lists whose first element is a real value are written; a list straight from
		// handleJsonData still starts with the placeholder and is skipped.
		if (datas != null && !datas.isEmpty() && datas.size() != 0) {
		    StringBuilder sb = new StringBuilder();
			sb.append("{");
			for (Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry : datas
					.entrySet()) {
			    List<ProductSelectAttribute> ps = entry.getValue();
				if (ps != null && !"不选".equals(ps.get(0).getValue())) {
					// Values are written between quotes exactly as they are, e.g. a key with value
					// "brand" and options "a","b" gives {"brand":["a","b"]}.
					sb.append(new StringBuilder("").append('"').append(
							entry.getKey().getValue()).append('"').toString());
					sb.append(":");
					sb.append("[");
				} else {
					continue;
				}
				for (int j = 0; j < ps.size(); j++) {
					sb.append(new StringBuilder("").append('"').append(
							ps.get(j).getValue()).append('"').toString());
					sb.append(",");
				}
				// Drops the comma after the last option of this key.
				sb.setLength(sb.length() - 1);
				sb.append("]");
				sb.append(",");
			}
			// Drops the comma after the last key; if every entry was skipped this removes the
			// opening brace instead.
			sb.setLength(sb.length() - 1);
			sb.append("}");
			// With nothing written the buffer is just "}", one character, so an empty selection
			// yields null.
			return sb.toString().length() <= 2 ? null : sb.toString();
		}
		return null;
	}
	
	private String getBrandJson()
	{
		String result = null;
		try {
		    // A copy in the files directory comes first, since the background refresh in
		    // getBrandList writes the newest download there.
		    File file = new File(appContext.getFilesDir()+File.separator+configFileName);
			if(file.exists())
			{
			    result = FileUtils.readTextFile(file);
			}
			//check if there is cache. if there is cache, return latest net data
			else if(HttpUtils.getCacheIgnoreExpire(GET_BRAND_LIST_URL)!=null)
			{
			    // The cache was found without regard to age, but downloadWithCache is still asked
			    // for the file, with its own arguments deciding whether to fetch again.
			    result = FileUtils.readTextFile(HttpUtils.downloadWithCache(GET_BRAND_LIST_URL, 2, 3600, false));
			}
			//return the default file data
			else
			{
				result =FileUtils.readTextInputStream(appContext.getAssets().open(configFileName)); 
			}
		} catch (Exception e) {
			// Any failure in the chain above falls back to the bundled asset; if that also fails,
			// null is returned.
			try {
				result = FileUtils.readTextInputStream(appContext.getAssets().open(configFileName));
			} catch (IOException ex) {
				ex.printStackTrace();
			} 
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	public List<CarBrand> getBrandList()
	{
		// The parsed list is kept for the life of the instance, so later calls skip file reading
		// and parsing.
		if(carBrands == null){
			String jsonString = getBrandJson();
			if(jsonString == null)
				return null;
			JSONObject json;
			try {
				carBrands = new ArrayList<CarBrand>();
				// Parses only the text from the first opening brace to the last closing brace,
				// ignoring anything wrapped around the JSON object.
				json = new JSONObject(jsonString.substring(jsonString.indexOf("{"),jsonString.lastIndexOf("}")+1));
				JSONArray sectionsJson = json.getJSONArray("sections");
				int sectionSize =sectionsJson.length();
				for (int i = 0; i < sectionSize; i++) {
					JSONArray brandsJson = sectionsJson.getJSONObject(i).getJSONArray("brands");
					// Every brand in a section takes that section's index, so the flat list keeps
					// its grouping.
					String brandIndex = sectionsJson.getJSONObject(i).optString("index");
					int brandsSize =brandsJson.length();
					for (int j = 0; j < brandsSize; j++) {
						CarBrand carBrand =  new CarBrand();
						carBrand.setId(brandsJson.getJSONObject(j).optInt("id"));
						carBrand.setName(brandsJson.getJSONObject(j).optString("name"));
						carBrand.setLogo(brandsJson.getJSONObject(j).optString("logo"));
						carBrand.setIndex(brandIndex);
						this.carBrands.add(carBrand);
					}
				}
				
			} catch (JSONException e) {
				carBrands = null;//不完整的列表不保留，下次重新读取
				e.printStackTrace();
			}
		}
		// Runs on the second getInstance call of this instance; it does not wait, so this call
		// still returns the list read before the download.
		if(executeCount == 1){
			new Thread(){

				@Override
				public void run(){
					try {
						File latestProductConfig = HttpUtils.downloadWithCache(GET_BRAND_LIST_URL, 2, 3600, true);
						// Writes the new download over the local copy that getBrandJson reads
						// first, but the list already held in memory stays as it was.
						FileUtils.copyFile(latestProductConfig, new File(appContext.getFilesDir()+File.separator+configFileName));
					} catch (Exception e) {
						synchronized (ProductApiService.class) {
							// Uses the same lock as the static synchronized getInstance; after a
							// failure the next getInstance call raises the count to 1 again, so
							// the refresh is retried.
							executeCount = 0;
						}
						e.printStackTrace();
					}
					
				}
				
			}.start();
		}
		
		return carBrands;
	}
	
	public String getSerialJson(long serialId)
	{
		String result = null ;
		try {
			// Failures are only logged, so the caller gets null for a failed download or read.
			result = FileUtils.readTextFile(HttpUtils.downloadWithCache(GET_SERIAL_LIST_URL+serialId, 2, 3600, false));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public CarSerial getSerialList(long serialId)
	{
		CarSerial result = null;
		String jsonString = getSerialJson(serialId);
		if(jsonString == null)
			return result;
		JSONObject json;
		// Also rejects an empty string, which the null check above lets through.
		if(jsonString == null||"".equals(jsonString))
			return null;
			try {
				result = new CarSerial();
				// Trims to the outer braces as getBrandList does; the serial fields are optional,
				// but a missing "data" array or a model "id" throws and ends in null.
				json = new JSONObject(jsonString.substring(jsonString.indexOf("{"),jsonString.lastIndexOf("}")+1));
				result.setPriceRange(json.optString("priceRange"));
				result.setBbsId(json.optString("bbsId")) ;
				result.setModelTotal(json.optInt("modelTotal")) ;
				result.setPhotoTotal(json.optInt("photoTotal")) ;
				result.setSerialGroupName(json.optString("serialGroupName")) ;
				result.setPhoto(json.optString("photo")) ;
				result.setKind(json.optString("kind"));
				JSONArray modelJsonArray = json.getJSONArray("data");
				int modelLength = modelJsonArray.length();
				List<CarModel> models = new ArrayList<CarModel>();
				for (int i = 0; i < modelLength; i++) {
					JSONObject modelJsonObject = modelJsonArray.getJSONObject(i);
					CarModel carModel = new CarModel();
					carModel.setId(modelJsonObject.getInt("id"));
					carModel.setTitle(modelJsonObject.optString("title"));
					carModel.setTorquemoment(modelJsonObject.optString("torquemoment"));
					carModel.setPrice(modelJsonObject.optString("price"));
					carModel.setDisplacement(modelJsonObject.optString("displacement"));
					carModel.setGearBox(modelJsonObject.optString("gearBox"));
					carModel.setHorsePower(modelJsonObject.optString("horsePower"));
					carModel.setPhoto(modelJsonObject.optString("photo"));
					carModel.setKind(modelJsonObject.optString("kind"));
					carModel.setSize(modelJsonObject.optString("size"));
					models.add(carModel);
				}
				result.setModels(models);
			} catch (JSONException e) {
				result = null;//缺少车型数据时按失败处理
				e.printStackTrace();
			}
		return result;
	}
	
	/**
	 * 选择结果列表
	 * @param url
	 * @return
	 * @throws JSONException
	 */
	public CarResult getCarResults(String url) throws JSONException{
		CarResult carResult = null ;
		if (url != null) {
			File jsonFile = null;
			try {
				
				// If this throws, the exception is logged and jsonFile stays null, which is then
				// passed on to getJsonStrByFile.
				jsonFile = HttpUtils.downloadWithCache(url,1,3600,false);
				if (jsonFile==null) {
					return null;
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
				
			}
			String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);
			
			

			if (jsonStr != null) {
				carResult = new CarResult();
				JSONObject jsonObject = new JSONObject(jsonStr);
				// These paging fields are required; if any is missing the JSONException reaches
				// the caller instead of giving null.
				carResult.setTotal(jsonObject.getInt("total"));
				carResult.setPageCount(jsonObject.getInt("pageCount"));
				carResult.setPageNo(jsonObject.getInt("pageNo"));
				carResult.setPageSize(jsonObject.getInt("pageSize"));

				JSONArray modelJsonArray = jsonObject
						.getJSONArray("data");
				// A page with no models is reported as null, the same as a failed download.
				if(modelJsonArray.length()==0){
					carResult = null ;
					return null;
				}
				int modelLength = modelJsonArray.length();
				List<CarModel> models = new ArrayList<CarModel>() ;
				for (int i = 0; i < modelLength; i++) {
					JSONObject jsonObj = (JSONObject) modelJsonArray.opt(i);
					CarModel cm = new CarModel() ;
					cm.setId(jsonObj.getInt("id"));
					cm.setTitle(jsonObj.optString("title"));
					cm.setPrice(jsonObj.optString("price"));
					cm.setDisplacement(jsonObj.optString("displacement"));
					cm.setHorsePower(jsonObj.optString("horsePower"));
					// This response uses the lowercase key "gearbox", unlike the "gearBox" read in
					// getSerialList.
					cm.setGearBox(jsonObj.optString("gearbox"));
					cm.setPhoto(jsonObj.optString("photo"));
					cm.setKind(jsonObj.optString("kind"));
					cm.setSize(jsonObj.optString("size"));
					models.add(cm);
				}
				carResult.setCarModels(models);
				return carResult;
			}
		}
	    return carResult ;
	}

}
