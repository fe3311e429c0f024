// A stand-in for a MongoDB server, for hand runs: mongo-java-server's in-memory backend on 127.0.0.1.
// java -cp "$(cat target/classpath.txt)" stubs/MongoStandIn.java [PORT] [DB.COLLECTION=FILE ...]
// PORT is 27017 when none is given. Each FILE, one JSON document a line, is loaded first, as mongoimport
// would; then it serves until stopped. It has no authentication.
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bson.Document;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        boolean portGiven = args.length > 0 && !args[0].contains("=");
        int port = portGiven ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            for (String load : Arrays.copyOfRange(args, portGiven ? 1 : 0, args.length)) {
                String[] target = load.split("=", 2);
                String[] names = target[0].split("\\.", 2);
                MongoCollection<Document> collection = client.getDatabase(names[0]).getCollection(names[1]);
                for (String line : Files.readAllLines(Path.of(target[1]))) {
                    if (!line.isBlank()) {
                        collection.insertOne(Document.parse(line));
                    }
                }
                System.out.println("loaded " + collection.countDocuments() + " documents into " + target[0]);
            }
        }
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
