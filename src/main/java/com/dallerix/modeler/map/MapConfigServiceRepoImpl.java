/*
 * Keeps the same per-engine map settings as a JSON array of rows in one repository file per engine
 * instead of a database table. Each change reads the whole file through fetchData, rebuilds the
 * array in memory, and writes it back through saveData, which runs under the system identity.
 * gainPath turns the engine into a file path and rejects engines that would leave the base folder.
 * Rows are paired with request items only through MapConfig.match. Results use the same
 * success/code/msg/data shape as the table-backed service, with no 404 case.
 */
package com.dallerix.modeler.map;

import com.dallerix.modeler.MapConfigResource;
import com.dallerix.modeler.auth.FileService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.engine.security.SecurityHelper;

public class MapConfigServiceRepoImpl extends MapConfigService {

    /**
     * The trailing slash matters, because gainPath accepts a path only if its normalized form
     * starts with this exact prefix.
     */
    String REPO_PATH = "/etc/DATAFOR_GIS/";

    String SUFFIX = "_data.js";

    @Override
    public JSONObject innerUpdateBatch(final String engine, String json) {
        JSONObject result = new JSONObject();
        JSONArray newData = new JSONArray();
        // 数据校验
        List<MapConfigResource.MapConfig> list = json2List(json);
        final int len = list == null ? 0 : list.size();
        if (len == 0) {
            try {
                result.put("success", false);
                result.put("code", 400);
                result.put("msg", "invalid parameter");
            } catch (Exception e1) {
                // NOOP
            }
            return result;
        }
        try {
            // Each stored row is replaced by the first request item that matches it, and matchList
            // records which items were used. Items never matched are appended at the end. For
            // example, stored [A, B] with request [B', C] becomes [A, B', C]. The file is
            // rewritten even when nothing changed.
            JSONArray allData = new JSONArray(fetchData(engine));
            int allLen = allData.length();
            boolean[] matchList = new boolean[len];
            JSONArray row = null;
            for (int i = 0; i < allLen; i++) {
                row = allData.optJSONArray(i);
                boolean matched = false;
                for (int j = 0; j < len; j++) {
                    if (list.get(j).match(row)) {
                        newData.put(list.get(j).toJSONArray());
                        matchList[j] = true;
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    newData.put(row);
                }
            }
            // 新增部分的插入
            for (int j = 0; j < len; j++) {
                if (!matchList[j]) {
                    newData.put(list.get(j).toJSONArray());
                }
            }
            saveData(engine, newData.toString());
            result.put("success", true);
            result.put("code", 200);
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Returns the stored rows, in file order, that match at least one request item. The break adds
     * each row once even when several items match it.
     */
    @Override
    public JSONObject innerQueryBatch(String engine, String json) {
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            result.put("data", data);
        } catch (Exception e) {
            // ignore
        }
        // 数据校验
        List<MapConfigResource.MapConfig> list = json2List(json);
        final int len = list == null ? 0 : list.size();
        if (len == 0) {
            try {
                result.put("success", false);
                result.put("code", 400);
                result.put("msg", "invalid parameter");
            } catch (Exception e1) {
                // NOOP
            }
            return result;
        }
        try {
            // success and 200 are set before the file is read; a read or parse failure turns them
            // into false and 500.
            result.put("success", true);
            result.put("code", 200);
            JSONArray allData = new JSONArray(fetchData(engine));
            int allLen = allData.length();
            JSONArray row = null;
            for (int i = 0; i < allLen; i++) {
                row = allData.optJSONArray(i);
                for (int j = 0; j < len; j++) {
                    if (list.get(j).match(row)) {
                        data.put(row);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        }
        return result;
    }

    @Override
    public JSONObject innerSearch(String engine, String key) {
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            result.put("success", true);
            result.put("code", 200);
            JSONArray allData = new JSONArray(fetchData(engine));
            // An empty or null key returns the whole parsed array. Otherwise a row is kept when
            // its first element, the name, contains the key as a plain, case-sensitive substring,
            // with no wildcards as in the SQL version.
            if (StringUtils.isEmpty(key)) {
                result.put("data", allData);
            } else {
                result.put("data", data);
                int allLen = allData.length();
                JSONArray row = null;
                for (int i = 0; i < allLen; i++) {
                    row = allData.optJSONArray(i);
                    if (row.optString(0).contains(key)) {
                        data.put(row);
                    }
                }
            }
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        }
        return result;
    }

    @Override
    public JSONObject innerDeleteBatch(String engine, String json) {
        JSONObject result = new JSONObject();
        JSONArray newData = new JSONArray();
        // 数据校验
        List<MapConfigResource.MapConfig> list = json2List(json);
        final int len = list == null ? 0 : list.size();
        if (len == 0) {
            try {
                result.put("success", false);
                result.put("code", 400);
                result.put("msg", "invalid parameter");
            } catch (Exception e1) {
                // NOOP
            }
            return result;
        }
        try {
            JSONArray allData = new JSONArray(fetchData(engine));
            int allLen = allData.length();
            JSONArray row = null;
            boolean matched = false; // 该条数据是否需要删除
            for (int i = 0; i < allLen; i++) {
                row = allData.optJSONArray(i);
                matched = false;
                for (int j = 0; j < len; j++) {
                    if (list.get(j).match(row)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    newData.put(row);
                }
            }
            // All rows are kept only when no request item matched, so comparing lengths skips the
            // write in that case while still reporting 200.
            if (newData.length() != allLen) {
                saveData(engine, newData.toString());
            }
            result.put("success", true);
            result.put("code", 200);
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        }
        return result;
    }

    @Override
    public JSONObject innerEmpty(String engine) {
        JSONObject result = new JSONObject();
        try {
            // The file is overwritten with an empty array rather than removed, so later reads
            // parse "[]" instead of taking the missing-file path.
            saveData(engine, "[]");
            result.put("success", true);
            result.put("code", 200);
        } catch (Exception e) {
            try {
                result.put("success", false);
                result.put("code", 500);
                result.put("msg", e.getMessage());
            } catch (Exception e1) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Reads the engine's file as UTF-8 text. When FileService returns no stream, the result is
     * "[]", so an engine that was never saved behaves as one with no rows. Unlike saveData, it
     * runs under the caller's identity.
     */
    public String fetchData(final String engine) throws IOException {
        FileService fileService = FileService.instance();
        InputStream inputStream = fileService.fetchInputStream(gainPath(engine));
        if (inputStream == null) {
            return "[]";
        }
        try {
            return IOUtils.toString(inputStream, "UTF-8");
        } finally {
            inputStream.close();
        }
    }

    private void saveData(final String engine, final String data) throws Exception {
        // The write is wrapped in runAsSystem, so it goes through under the system identity
        // whatever the current user may write; any exception thrown by the Callable propagates to
        // the caller's catch and becomes 500.
        SecurityHelper.getInstance().runAsSystem(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        FileService fileService = FileService.instance();
                        fileService.saveFile(gainPath(engine), null, null, true, IOUtils.toInputStream(data, "UTF-8"));
                        return null;
                    }
                }
        );
    }

    private String gainPath(String engine) {
        // normalize with Unix separators resolves "." and ".." segments and returns null when they
        // climb above the root. Engine "../x" normalizes to "/etc/x_data.js", fails the prefix
        // check and throws; the caller's catch reports it as 500. Engine "a/b" gives
        // "/etc/DATAFOR_GIS/a/b_data.js" and is accepted.
        String path = FilenameUtils.normalize(REPO_PATH + engine + SUFFIX, true);
        if (path == null || !path.startsWith(REPO_PATH)) {
            throw new IllegalArgumentException("invalid engine: " + engine);
        }
        return path;
    }
}
