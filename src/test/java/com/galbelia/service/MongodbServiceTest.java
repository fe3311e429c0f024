/*
 * Tests the CommonDatasource bean against an in-memory MongoDB server. start binds the server to a
 * free port and seeds shop.people with three documents and an empty collection, then boots the
 * Spring context to fetch the bean. Every test calls the bean over the server's real address. stop
 * closes the context before shutting the server down, and read and connection build the arguments
 * the way the example does.
 */
package com.galbelia.service;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MongodbServiceTest {
    private static MongoServer server;
    private static AnnotationConfigApplicationContext context;
    private static CommonDatasource service;
    private static String host;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system choose a free port, which is then read back to build every test
        // URL.
        server.bind("127.0.0.1", 0);
        host = "127.0.0.1:" + server.getLocalAddress().getPort();
        try (MongoClient client = new MongoClient(host)) {
            // The driver adds an ObjectId _id to each inserted document, which is why _id shows up
            // later in the column lists.
            client.getDatabase("shop").getCollection("people").insertMany(List.of(
                    new Document("name", "Ann").append("age", 31).append("city", "Oslo"),
                    new Document("name", "Bob").append("age", 42).append("city", "Rome"),
                    new Document("name", "Cid").append("age", 27).append("city", "Kyiv")));
            client.getDatabase("shop").createCollection("empty");
        }
        context = new AnnotationConfigApplicationContext("com.galbelia");
        service = context.getBean(CommonDatasource.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.shutdownNow();
    }

    private static Map<String, Object> connection(String url, String userName, String password) {
        // Both spellings of the user key are set, so one map fits testConnection's ext_ds and
        // getDataSourceDetails' dataSource alike; Map.of rejects nulls, so empty strings stand for
        // no credentials.
        return Map.of("url", url, "userName", userName, "username", userName, "password", password);
    }

    /**
     * Reads the people collection with a limit of 2 and collects every item pushed to the
     * consumer, in order.
     */
    private static List<Object> read(String url, boolean metaFlag, String... cols) {
        DatasetDetails details = new DatasetDetails();
        details.setRecordLimit(2);
        details.setMetaFlag(metaFlag);
        DatasetDetails.Source source = new DatasetDetails.Source();
        source.setUrl(url);
        source.setName("people");
        source.setRequiredCols(List.of(cols));
        List<Object> received = new ArrayList<>();
        if (metaFlag) {
            service.getMetaData(details, source, Map.of(), received::add, "D1", "T1");
        } else {
            service.getData(details, source, Map.of(), received::add, "D1", "T1");
        }
        return received;
    }

    // A client left open keeps its monitor thread ("cluster-...") running
    private static boolean clientsClosed() throws InterruptedException {
        // Polls every 100 ms for up to 50 rounds, giving the clients about five seconds to finish
        // closing before this reports failure.
        for (int i = 0; i < 50; i++) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("cluster-"))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void nameIsMongodb() {
        assertEquals("mongodb", service.name());
    }

    @Test
    void testConnectionChecksThatTheDatabaseExists() throws InterruptedException {
        // Success returns exactly the single connection entry, with no message.
        assertEquals(Map.of("connection", "Success"),
                service.testConnection(Map.of("deptCode", "D1", "ext_ds", connection("mongodb://" + host + "/shop", "", ""))));
        Map<String, Object> missing = service.testConnection(Map.of("deptCode", "D1", "ext_ds", connection("mongodb://" + host + "/nope", "", "")));
        assertEquals("Failed", missing.get("connection"));
        assertTrue(missing.get("message").toString().contains("nope database does not exist"));
        // With no database in the URI, and also with a trailing slash plus credentials, the check
        // must fail with "Database not found".
        Map<String, Object> noDatabase = service.testConnection(Map.of("deptCode", "D1", "ext_ds", connection("mongodb://" + host, "", "")));
        assertTrue(noDatabase.get("message").toString().contains("Database not found"));
        Map<String, Object> noDatabaseWithUser = service.testConnection(Map.of("deptCode", "D1", "ext_ds", connection("mongodb://" + host + "/", "ann", "pw")));
        assertTrue(noDatabaseWithUser.get("message").toString().contains("Database not found"));
        // Checked after all the failing calls, so each failed check must still close its client.
        assertTrue(clientsClosed());
        // The stand-in has no authentication: the rebuilt URI must still carry the user, with the password encoded
        Map<String, Object> withUser = service.testConnection(Map.of("deptCode", "D1", "ext_ds", connection("mongodb://" + host + "/shop", "ann", "p@ss:w/rd")));
        // The asserted text is how the driver describes the credential it parsed, so it shows the
        // user name survived and the source is the database in the path.
        assertTrue(withUser.get("message").toString().contains("userName='ann', source='shop'"));
    }

    @Test
    void getDataSourceDetailsListsNonEmptyCollectionsWithTheirColumns() {
        Map<String, Object> details = service.getDataSourceDetails(
                new HashMap<>(Map.of("deptCode", "D1", "dataSource", connection("mongodb://" + host + "/shop", "", ""))), Map.of());
        // Only people appears, keyed with a _COLLECTION suffix, and the empty collection is left
        // out; the columns follow the first document's field order, _id first.
        assertEquals(Map.of("people_COLLECTION", List.of("_id", "name", "age", "city")), details.get("Collections"));
    }

    @Test
    void getDataStreamsLimitedRowsOfTheRequestedColumnsThenStop() {
        // The limit of 2 drops Cid, the projection drops _id and city, and a "STOP" string follows
        // the rows.
        assertEquals(List.of(new Document("name", "Ann").append("age", 31), new Document("name", "Bob").append("age", 42), "STOP"),
                read("mongodb://" + host + "/shop", false, "name", "age"));
        // Port 1 has no server, and the 500 ms selection timeout keeps the test short; a failed
        // read still ends with "STOP" and nothing else.
        assertEquals(List.of("STOP"), read("mongodb://127.0.0.1:1/shop?serverSelectionTimeoutMS=500", false));
    }

    @Test
    void getMetaDataStreamsOneColumnEachThenStop() {
        List<Object> received = read("mongodb://" + host + "/shop", true);
        // "STOP" must come last, after every MetaData item.
        assertEquals("STOP", received.remove(received.size() - 1));
        // The types are the Java classes of the first document's values; age is Integer because it
        // was inserted as an int.
        assertEquals(List.of("_id:ObjectId", "name:String", "age:Integer", "city:String"),
                received.stream().map(m -> ((MetaData) m).getName() + ":" + ((MetaData) m).getType()).toList());
    }
}
