package com.dallerix.modeler.map;

import com.dallerix.modeler.MapConfigResource;
import com.dallerix.modeler.datasource.utils.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地图配置服务
 */
public abstract class MapConfigService {
    /**
     * Product sessions use MapConfigServiceImpl, and all others the repository-backed
     * implementation. Each call returns a new instance.
     */
    public static MapConfigService instance(){
        if (SessionUtils.isProduct()){
            return new MapConfigServiceImpl();
        }else
            return new MapConfigServiceRepoImpl();
    }

    /**
     * 将json字符转化为集合
     * @param json
     * @return
     */
    public static List<MapConfigResource.MapConfig> json2List(String json){
        // Every element is read as a nested array, and non-array elements reach MapConfig as null.
        // Invalid JSON or any constructor failure returns null, not an empty list.
        try{
            JSONArray array = new JSONArray(json);
            int size = array.length();
            List<MapConfigResource.MapConfig> list = new ArrayList<>(size);
            for(int i = 0 ; i < size ; i++)
                list.add(new MapConfigResource.MapConfig(array.optJSONArray(i)));
            return list;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 删除多个mapId
     * @param engine
     * @param json
     * @return
     */
    public abstract JSONObject innerDeleteBatch (String engine,String json);

    /**
     * 查询多个mapId
     * @param engine
     * @param json
     * @return
     */
    public abstract JSONObject innerQueryBatch (String engine,String json);

    /**
     * 检索单个
     * @param engine
     * @param key
     * @return
     */
    public abstract JSONObject innerSearch(String engine,String key);

    /**
     * 强制写入
     * @param engine
     * @param json
     * @return
     */
    public abstract JSONObject innerUpdateBatch(String engine,String json);

    /**
     * 强制删库
     * @param engine
     * @return
     */
    public abstract JSONObject innerEmpty(String engine);
}
