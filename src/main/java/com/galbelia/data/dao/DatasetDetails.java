/*
 * Carries one read request from a caller to a data source: the record limit and metadata flag sit
 * on DatasetDetails, and the connection and target sit on the nested Source. The example and the
 * tests fill them through setters before each getData or getMetaData call and reuse a Source
 * object across calls.
 */
package com.galbelia.data.dao;

import java.util.List;

public class DatasetDetails {
    /**
     * Taken from the example's third argument and set to 2 in the tests, where only two of three
     * documents come back.
     */
    private int recordLimit;
    private List<MetaData> metaData;
    /**
     * Set true in the example and tests only for getMetaData calls.
     */
    private boolean metaFlag;
    private String deptCode;
    private String traceid;

    public int getRecordLimit() { return recordLimit; }
    public void setRecordLimit(int recordLimit) { this.recordLimit = recordLimit; }
    public List<MetaData> getMetaData() { return metaData; }
    public void setMetaData(List<MetaData> metaData) { this.metaData = metaData; }
    public boolean isMetaFlag() { return metaFlag; }
    public void setMetaFlag(boolean metaFlag) { this.metaFlag = metaFlag; }
    public String getDeptCode() { return deptCode; }
    public void setDeptCode(String deptCode) { this.deptCode = deptCode; }
    public String getTraceid() { return traceid; }
    public void setTraceid(String traceid) { this.traceid = traceid; }

    /**
     * URL, credentials, collection name and wanted columns for one read.
     */
    public static class Source {
        /**
         * Holds the collection to read in the example and tests.
         */
        private String name;
        private String type;
        /**
         * Comes from the example's trailing arguments, so an empty list means no columns were
         * named.
         */
        private List<String> requiredCols;
        private String url;
        private String userName;
        private String password;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public List<String> getRequiredCols() { return requiredCols; }
        public void setRequiredCols(List<String> requiredCols) { this.requiredCols = requiredCols; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
    }
}
