/*
 * Contract for a data source. getData and getMetaData push their results one item at a time to the
 * caller's consumer instead of returning them, while getDataSourceDetails and testConnection
 * return maps.
 */
package com.galbelia.data.dao;

import java.util.Map;
import java.util.function.Consumer;

public interface CommonDatasource {
    String name();

    void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid);

    void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid);

    Map<String, Object> getDataSourceDetails(Map<String, Object> dsDetailsIN, Map<String, Object> extra_info);

    Map<String, Object> testConnection(Map<String, Object> data);
}
