package com.dallerix.modeler.datasource.ui.service;

import com.dallerix.modeler.datasource.IDatasourceInfo;

import java.util.List;

import org.pentaho.ui.xul.XulServiceCallback;

public interface IUIDatasourceAdminService {

    /**
     * @return 管理器类型，与getIds结果中的
     *         type对应
     */
    String getType();

    /**
     * getIds - 返回所有可用的数据源包括存在
     *          的连接（reference）及命名空间
     *          （datasource）与XUL树视图兼容
     *
     * @param cb - 结果回调对象
     */
    void getIds(
            XulServiceCallback<List<IDatasourceInfo>> cb);

    /**
     * @return     UI组件定义，将在新对话框中展示的XUL 文件
     *             定义创建新连接/命名空间
     *            "/org/example/newDatasourceDialog.xul" 返回空串
     *            表示该类型不支持新建数据源
     */
    String getNewUI();

    /**
     * @param id - 要编辑的数据源标识
     *
     * @return   UI组件定义，将在新对话框中展示的XUL 文件
     *             定义编辑数据源
     *             由所选数据源标识支持：
     *             "/org/example/editDatasourceDlg.xul" 返回空串
     *             表示该类型不支持编辑数据源
     */
    String getEditUI(
            IDatasourceInfo id);

    /**
     * 导出已存在的数据源.
     *
     * @param id - 要导出的数据源标识
     *
     */
    void export(IDatasourceInfo id);


    /**
     * 移除已有的数据源
     *
     * @param id - 要移除的数据源标识
     * @param metadataDomain - 数据源域对象
     *
     */
    void remove(IDatasourceInfo id, Object metadataDomain);

    boolean isEditable();

    boolean isRemovable();

    boolean isImportable();

    boolean isExportable();

    boolean isCreatable();
}
