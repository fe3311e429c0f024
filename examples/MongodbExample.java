// The caller's part, as the back end does it: gets the service from Spring and runs each of its jobs.
// java -cp "target/classes:$(cat target/classpath.txt)" examples/MongodbExample.java URL COLLECTION LIMIT [COLUMN ...]
// User and password come from MONGO_USER and MONGO_PASSWORD, empty when unset.
import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs each CommonDatasource call once against a MongoDB URL and prints every result.
 */
public class MongodbExample {
    public static void main(String[] args) {
        // The URL, collection and limit must be given as the first three arguments; with fewer,
        // the array index or parseInt fails before anything connects.
        String url = args[0];
        String user = System.getenv().getOrDefault("MONGO_USER", "");
        String password = System.getenv().getOrDefault("MONGO_PASSWORD", "");
        // Scanning the whole com.galbelia package lets the context find the CommonDatasource bean,
        // and try-with-resources closes the context after the last call.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.galbelia")) {
            CommonDatasource service = context.getBean(CommonDatasource.class);
            System.out.println("name: " + service.name());
            // testConnection is passed its credentials under ext_ds with the key "username", while
            // getDataSourceDetails below gets them under dataSource with "userName".
            Map<String, Object> extDs = Map.of("url", url, "username", user, "password", password);
            System.out.println("testConnection: " + service.testConnection(Map.of("deptCode", "EX", "ext_ds", extDs)));
            Map<String, Object> dataSource = Map.of("url", url, "userName", user, "password", password);
            Map<String, Object> request = new HashMap<>(Map.of("deptCode", "EX", "dataSource", dataSource));
            System.out.println("getDataSourceDetails: " + service.getDataSourceDetails(request, new HashMap<>()));

            DatasetDetails details = new DatasetDetails();
            details.setRecordLimit(Integer.parseInt(args[2]));
            DatasetDetails.Source source = new DatasetDetails.Source();
            source.setUrl(url);
            source.setUserName(user);
            source.setPassword(password);
            source.setName(args[1]);
            // Every argument after the limit is a column to read: "URL people 5 name age" gives
            // [name, age], and exactly three arguments give an empty list.
            source.setRequiredCols(List.of(args).subList(3, args.length));
            service.getData(details, source, Map.of(), row -> System.out.println("getData: " + row), "EX", "example");
            // The same details object is reused, so metaFlag is switched on only after getData has
            // already streamed rows.
            details.setMetaFlag(true);
            // MetaData items print as name and type; anything else, such as the trailing "STOP"
            // string the test expects, prints unchanged.
            service.getMetaData(details, source, Map.of(), column -> System.out.println("getMetaData: "
                    + (column instanceof MetaData meta ? meta.getName() + " " + meta.getType() : column)), "EX", "example");
        }
    }
}
