/*
 * Exposes MongoDB as a pluggable data source under the name "mongodb". Record reads are handed to
 * MongoUtils, which fills a caller-supplied consumer, and the string "STOP" is then passed to that
 * same consumer. Schema discovery and connection testing each build their own MongoClient from a
 * connection URI and close it before returning. When a user name and password are both given, they
 * are spliced into the URI first, with the password URL-encoded. Failures are logged through
 * AuditLoggerUtil or turned into a null result, a "STOP" call or a failure message, and are not
 * thrown.
 */
package com.galbelia.service;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;
import com.galbelia.utils.MongoUtils;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.springframework.stereotype.Service;

/**
 * The class holds no fields, so every call builds its own MongoUtils or MongoClient and nothing
 * carries over between calls.
 */
@Service
public class MongodbService implements CommonDatasource, Serializable {
    @Override
    public String name() {
        return "mongodb";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData();
            List<String> colRequested = source.getRequiredCols();
            MongoUtils mongoUtils = new MongoUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(), details, traceid);
            // fillBuffer gets the department code and trace id stored on details, while the
            // deptCode parameter is used only for the audit log in the catch block.
            mongoUtils.fillBuffer(consumer, source.getType(), recordLimit, details.getDeptCode(), details.getTraceid());
            // "STOP" follows the records on success and is also sent from the catch block, so the
            // consumer gets it after whatever records arrived on either path.
            consumer.accept("STOP");

        } catch (Exception e) {
            // The exception is logged but not rethrown, so callers see the failure only in the log
            // and in the early "STOP".
            AuditLoggerUtil.log(6, 2, MongodbService.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData();
            List<String> colRequested = source.getRequiredCols();
            MongoUtils mongoUtils = new MongoUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(), details, traceid);
            mongoUtils.fillBuffer(consumer, source.getType(), recordLimit, details.getDeptCode(), details.getTraceid());
            consumer.accept("STOP");

        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, MongodbService.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }

    @Override
    public Map<String, Object> getDataSourceDetails(Map<String, Object> dsDetailsIN, Map<String, Object> extra_info) {
        String deptCode = dsDetailsIN.get("deptCode").toString();
        // Without a "traceid" entry, the literal "JDBC" is used as the trace id for logging.
        String traceid = dsDetailsIN.containsKey("traceid") ? dsDetailsIN.get("traceid").toString() : "JDBC";
        Map<String, Object> details = new HashMap<>();
        // Merges extra_info into the caller's map in place, so any shared key, "dataSource"
        // included, takes the extra_info value before the source is read.
        dsDetailsIN.putAll(extra_info);
            try {
                Map<String, Object> source = (Map<String, Object>) dsDetailsIN.get("dataSource");
                MongoDatabase db = null;
                MongoClient mongoClient = null;
                String url = source.get("url").toString();
                try {
                    // Credentials are spliced in only when userName is non-empty and password is
                    // present and non-empty; otherwise the URL is used exactly as given.
                    if (source.get("userName").toString().length() > 0 && source.get("password") != null && source.get("password").toString().length() > 0) {
                        // Rebuild the URI with the credentials inserted before the host part
                        String[] spliturl = url.split("/");
                        String client_url = null;
                        if (spliturl[2].contains(":")) {
                            client_url = source.get("userName").toString().length() > 0 && source.get("password") != null && source.get("password").toString().length() > 0 ? spliturl[0] + "//" + source.get("userName") + ":" + MongoUtils.urlEncode(source.get("password").toString()) + "@" + spliturl[2].split(":")[0] + ":" + spliturl[2].split(":")[1] + "/" + url.substring(url.lastIndexOf("/") + 1) : url;
                        } else {
                            // Without a port the host part is copied whole; URL-encoding the
                            // password keeps characters such as "@" or ":" from being read as URI
                            // separators.
                            client_url = source.get("userName").toString().length() > 0 && source.get("password") != null && MongoUtils.urlEncode(source.get("password").toString()).length() > 0 ? spliturl[0] + "//" + source.get("userName") + ":" + MongoUtils.urlEncode(source.get("password").toString()) + "@" + spliturl[2] + "/" + url.substring(url.lastIndexOf("/") + 1) : url;
                        }
                        MongoClientURI uri = new MongoClientURI(client_url);
                        mongoClient = new MongoClient(uri);
                        // The database opened is the one named in the rebuilt URI's path.
                        db = mongoClient.getDatabase(uri.getDatabase());
                    } else {
                        MongoClientURI uri = new MongoClientURI(url);
                        mongoClient = new MongoClient(uri);
                        db = mongoClient.getDatabase(uri.getDatabase());
                    }
                    List<String> collections = new ArrayList<>();
                    MongoCursor<String> collectionCursor = db.listCollectionNames().iterator();
                    while (collectionCursor.hasNext()) {
                        collections.add(collectionCursor.next());
                    }
                    Map<String, Object> tables = new HashMap<>();
                    MongoIterable<String> collectionNames = db.listCollectionNames();
                    // Column names of each collection are taken from its first document
                    for (String collectionName : collectionNames) {
                        List<String> cols = new ArrayList<>();
                        MongoCollection<Document> collection = db.getCollection(collectionName);
                        // first() returns null for an empty collection, and such a collection is
                        // left out of tables; fields that appear only in later documents are not
                        // listed.
                        Document sampleDoc = collection.find().first();
                        if (sampleDoc != null) {
                            for (String key : sampleDoc.keySet()) {
                                cols.add(key);
                            }
                            // For example, "orders" is stored as "orders_COLLECTION", mapped to
                            // its sample document's keys in keySet order.
                            tables.put(collectionName + "_COLLECTION", cols);
                        }
                    }
                    details.put("Collections", tables);
                } finally {
                    // Closing in finally releases the client whether discovery succeeds or throws;
                    // the null check covers a failure before the client was built.
                    if (mongoClient != null) {
                        mongoClient.close();
                    }
                }
                return details;
            } catch (Exception e) {
                AuditLoggerUtil.log(6, 2, MongodbService.class, e.getMessage(), traceid, deptCode, e);
                // Any failure after the map merge, including a missing "url" or an unreachable
                // server, ends here as a logged null instead of a partial map.
                return null;
            }
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        String deptCode = data.get("deptCode").toString();
        String traceid = data.containsKey("traceid") ? data.get("traceid").toString() : "JDBC";
        String message = null;
        try {
            Map<String, Object> detailsIN = (Map<String, Object>) data.get("ext_ds");
            String url = detailsIN.get("url").toString();
            if (detailsIN.get("username").toString().length() > 0 && detailsIN.get("password") != null && detailsIN.get("password").toString().length() > 0) {
                // Rebuild the URI with the credentials inserted before the host part
                String[] spliturl = url.split("/");
                String client_url = null;
                if (spliturl[2].contains(":")) {
                    client_url = detailsIN.get("username").toString().length() > 0 && detailsIN.get("password") != null && MongoUtils.urlEncode(detailsIN.get("password").toString()).length() > 0 ? spliturl[0] + "//" + detailsIN.get("username") + ":" + MongoUtils.urlEncode(detailsIN.get("password").toString()) + "@" + spliturl[2].split(":")[0] + ":" + spliturl[2].split(":")[1] + "/" + url.substring(url.lastIndexOf("/") + 1) : url;
                } else {
                    client_url = detailsIN.get("username").toString().length() > 0 && detailsIN.get("password") != null && MongoUtils.urlEncode(detailsIN.get("password").toString()).length() > 0 ? spliturl[0] + "//" + detailsIN.get("username") + ":" + MongoUtils.urlEncode(detailsIN.get("password").toString()) + "@" + spliturl[2] + "/" + url.substring(url.lastIndexOf("/") + 1) : url;
                }
                MongoClientURI uri = new MongoClientURI(client_url);
                MongoClient mongoClient = new MongoClient(uri);
                // A URI without a database path gives null here, and the test fails with "Database
                // not found" without listing databases.
                if (uri.getDatabase() != null) {
                    try {
                        List<String> dbs = new ArrayList<>();
                        MongoCursor<String> dbsCursor = mongoClient.listDatabaseNames().iterator();
                        while (dbsCursor.hasNext()) {
                            dbs.add(dbsCursor.next());
                        }
                        if (dbs.contains(url.contains("?")?url.substring(url.lastIndexOf("/") + 1,url.lastIndexOf("?")):url.substring(url.lastIndexOf("/")+1,url.length()))) {
                            message = "Success";
                        } else {
                            // The name shown here is everything after the last "/", so any query
                            // string appears in the message as well.
                            message = "<h4>Connection Failed</h4> <br> "+url.substring(url.lastIndexOf("/") + 1)+" database does not exist";
                        }
                    } catch (Exception e){
                        // Errors while listing databases become the message and are not
                        // audit-logged; the client is still closed in finally.
                        message ="<h4>Connection Failed : </h4> <br>"+ e.getMessage();
                    }finally {
                        mongoClient.close();
                    }
                }else{
                    message ="<h4>Connection Failed</h4> <br> Database not found";
                    mongoClient.close();
                }
            } else {
                // Without credentials the URL is used verbatim; failures here, an invalid URI
                // among them, go into the message without reaching the audit log in the outer
                // catch.
                try {
                    MongoClientURI uri = new MongoClientURI(url);
                    MongoClient mongoClient = new MongoClient(uri);
                    if (uri.getDatabase() != null) {
                        try {
                            List<String> dbs = new ArrayList<>();
                            MongoCursor<String> dbsCursor = mongoClient.listDatabaseNames().iterator();
                            while (dbsCursor.hasNext()) {
                                dbs.add(dbsCursor.next());
                            }
                            if (dbs.contains(url.contains("?")?url.substring(url.lastIndexOf("/") + 1,url.lastIndexOf("?")):url.substring(url.lastIndexOf("/")+1,url.length()))) {
                                message = "Success";
                            } else {
                                message = "<h4>Connection Failed</h4> <br> "+url.substring(url.lastIndexOf("/") + 1)+" database does not exist";
                            }
                        } finally {
                            mongoClient.close();
                        }
                    }else{
                        message ="<h4>Connection Failed</h4> <br> Database not found";
                        mongoClient.close();
                    }
                } catch (Exception e){
                    message ="<h4>Connection Failed </h4> <br>"+e.getMessage();
                }
            }
        } catch (Exception e) {
            // Only errors outside the inner handlers reach this point, such as a missing "ext_ds"
            // or "url" entry or a malformed URI on the credential path.
            AuditLoggerUtil.log(7, 2, MongodbService.class, e.getMessage(), traceid, deptCode, e);
            message ="<h4>Connection Failed</h4> <br>"+e.getMessage();
        }
        // Every path that reaches this line has set message, and only the word "Success" in any
        // letter case counts as passing; any other text becomes the returned "message".
        if(message.equalsIgnoreCase("Success")){
            result.put("connection","Success");
        }else {
            result.put("connection","Failed");
            result.put("message",message);
        }
        return result;
    }

}
