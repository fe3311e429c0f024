/*
 * Reads one MongoDB collection and pushes the results to a consumer. fillBuffer builds the
 * connection URI through clientUrl, opens a client, and queries with the record limit and any
 * column projection. It then hands over either each document or one MetaData per column of the
 * first document. Each call opens and closes its own client, so an instance keeps only the source,
 * columns, collection name and metaFlag fixed when it is built.
 */
package com.galbelia.utils;

import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;

public class MongoUtils {
    private final DatasetDetails.Source source;
    private final List<String> colRequested;
    private final String name;
    private final boolean metaFlag;

    public MongoUtils(DatasetDetails.Source source, List<String> colRequested, String name, List<MetaData> metaData, boolean metaFlag, DatasetDetails details, String traceid) {
        this.source = source;
        this.colRequested = colRequested;
        this.name = name;
        this.metaFlag = metaFlag;
    }

    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // Hands the consumer the documents of the collection, or with metaFlag the columns of its first document
    public void fillBuffer(Consumer<Object> consumer, String type, int recordLimit, String deptCode, String traceid) {
        MongoClientURI uri = new MongoClientURI(clientUrl());
        MongoClient mongoClient = new MongoClient(uri);
        try {
            // The database is the one named in the URI path; under the driver's rules, a limit of
            // 0 returns every document.
            FindIterable<Document> documents = mongoClient.getDatabase(uri.getDatabase()).getCollection(name).find().limit(recordLimit);
            if (colRequested != null && !colRequested.isEmpty()) {
                // For the columns [name, age] this builds {_id:0, name:1, age:1}; if "_id" itself
                // is requested, put replaces the 0 with 1.
                Document projection = new Document("_id", 0);
                colRequested.forEach(col -> projection.put(col, 1));
                documents = documents.projection(projection);
            }
            if (!metaFlag) {
                documents.forEach(consumer);
                return;
            }
            // first() uses the same projection, so metadata lists only the projected columns, and
            // an empty collection yields no items.
            Document first = documents.first();
            if (first != null) {
                for (Map.Entry<String, Object> column : first.entrySet()) {
                    Object value = column.getValue();
                    // The label is the decoded value's Java class name, e.g. String, Integer or
                    // ObjectId, and "null" for a null value.
                    consumer.accept(new MetaData(column.getKey(), value == null ? "null" : value.getClass().getSimpleName()));
                }
            }
        } finally {
            // This runs in finally, so a failed query or selection timeout still closes the
            // client.
            mongoClient.close();
        }
    }

    // The source's URI with userName and the encoded password before the host, as MongodbService builds it
    private String clientUrl() {
        String url = source.getUrl();
        String userName = source.getUserName();
        String password = source.getPassword();
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return url;
        }
        String[] spliturl = url.split("/");
        return spliturl[0] + "//" + userName + ":" + urlEncode(password) + "@" + spliturl[2] + url.substring(url.lastIndexOf("/"));
    }
}
