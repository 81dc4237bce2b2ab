/*
 * Drives both benchmark programs through reflection. worker builds each program's nested
 * SingleThreadTest with the shared client, numRecs, the name java-sync and a mode. call reaches
 * private instance or static methods by name. One in-memory server and client serve the whole
 * class, and every database is dropped before each test, so no test sees another's data. runWorker
 * captures standard output so the printed sum can be checked, while the other tests exercise
 * batching, result logging, record generation and the connection-string lookup directly.
 */
package com.mongodb.proservices.drvmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mongodb.morphia.Morphia;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Drives the programs' private workers and helpers by reflection against an in-memory
 * mongo-java-server, with 1500 records so that a full batch of 1000 and a remainder both happen.
 */
public class DrvmarkTest {
    /**
     * assertSum and the record counts scale with this: 1500 records give an expected sum of 1500 *
     * 20 * pi.
     */
    private static final int numRecs = 1500;
    private static MongoServer server;
    private static MongoClient client;

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MemoryBackend());
        // bind() returns the address the server listens on, and the client connects there.
        client = new MongoClient(new ServerAddress(server.bind()));
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    @Before
    public void dropDatabases() {
        // Dropping every database, results included, keeps each test's counts at exactly numRecs
        // and gives logResults an empty results collection.
        for (String name : client.listDatabaseNames()) {
            client.dropDatabase(name);
        }
    }

    @Test
    public void javaSyncRunCreatesReadsAndUpdatesRecords() throws Exception {
        String printed = runWorker(DrvmarkJavaSync.class, 1, "parallel");

        assertSum(printed);
        MongoCollection<Document> records = client.getDatabase("drvmark-java-sync").getCollection("records_1");
        // An exact count shows the run neither lost nor duplicated records across the full batch
        // and the remainder.
        assertEquals(numRecs, records.countDocuments());
        for (Document doc : records.find()) {
            int marked = 0;
            for (Map.Entry<String, Object> field : doc.entrySet()) {
                // Every fourth of the 20 fields is a String (fields 0, 4, 8, 12 and 16), so
                // exactly five modified values are expected per record.
                if (!field.getKey().equals("_id") && field.getValue() instanceof String) {
                    assertTrue(((String) field.getValue()).endsWith(" (modified) "));
                    marked++;
                }
            }
            assertEquals(5, marked);
        }
        assertPhasesLogged("parallel");
    }

    @Test
    public void morphiaRunCreatesReadsAndUpdatesRecords() throws Exception {
        // A record left by an earlier run with more records; the create phase must drop it.
        Object stale = call(worker(DrvmarkMorphia.class, 0, "linear"), "generateRecord", numRecs + 1);
        // The id numRecs + 1 lies outside the run's range, so the later count of numRecs holds
        // only if the run's create phase removed this record.
        new Morphia().createDatastore(client, "drvmark-java-sync_0").save(stale);
        String printed = runWorker(DrvmarkMorphia.class, 0, "linear");

        assertSum(printed);
        MongoCollection<Document> records = client.getDatabase("drvmark-java-sync_0").getCollection("records-0");
        assertEquals(numRecs, records.countDocuments());
        for (Document doc : records.find()) {
            assertEquals(20, ((List<?>) doc.get("arr")).size());
            // Stepping by 4 visits val_0 through val_16, the String fields.
            for (int field = 0; field < 20; field += 4) {
                assertTrue(doc.getString("val_" + field).endsWith(" (modified"));
            }
        }
        assertPhasesLogged("linear");
    }

    @Test
    public void processBatchSkipsEmptyBatchAndFailsOnFirstBulkError() throws Exception {
        Object worker = worker(DrvmarkJavaSync.class, 1, "parallel");
        MongoDatabase db = client.getDatabase("drvmark-java-sync");

        // An empty batch must return true without writing, which is why no collection exists
        // afterwards.
        assertEquals(true, call(worker, "processBatch", new ArrayList<WriteModel<Document>>()));
        assertFalse(db.listCollectionNames().iterator().hasNext());

        // Pre-inserting _id 1-1 makes the batched insert a duplicate-key failure, which
        // processBatch must report as false rather than throw, since call would rethrow it.
        db.getCollection("records_1").insertOne(new Document("_id", "1-1"));
        ArrayList<WriteModel<Document>> batch = new ArrayList<>();
        batch.add(new InsertOneModel<>(new Document("_id", "1-1")));
        assertEquals(false, call(worker, "processBatch", batch));
    }

    @Test
    public void resultsKeepSlowerPhaseAndOverwriteTotal() throws Exception {
        MongoDatabase logdb = client.getDatabase("results");
        for (Class<?> program : new Class<?>[]{DrvmarkJavaSync.class, DrvmarkMorphia.class}) {
            Object worker = worker(program, 1, "parallel");
            // The instance logResults gets 5 then 3 and must keep 5, the larger phase time.
            call(worker, "logResults", new Document("parallel.create", 5L));
            call(worker, "logResults", new Document("parallel.create", 3L));
            // The static logResults gets 9 then 2 and must keep 2, so total is simply overwritten.
            call(program, "logResults", logdb, new Document("parallel.total", 9L));
            call(program, "logResults", logdb, new Document("parallel.total", 2L));

            // The dotted key parallel.create is read back as field create nested under parallel.
            Document parallel = (Document) logdb.getCollection("driver").find().first().get("parallel");
            assertEquals(5L, parallel.get("create"));
            assertEquals(2L, parallel.get("total"));
            // Dropping here gives the second program an empty results database.
            logdb.drop();
        }
    }

    @Test
    public void bothProgramsGenerateTheSameRecord() throws Exception {
        Document javaSync = (Document) call(worker(DrvmarkJavaSync.class, 1, "parallel"), "generateRecord", 1000);
        // The Morphia entity is turned into a map so it can be compared field by field; its fields
        // are named val_N where the Java sync record uses valN.
        Map<?, ?> morphia = new Morphia().toDBObject(call(worker(DrvmarkMorphia.class, 1, "parallel"), "generateRecord", 1000)).toMap();

        assertEquals("232-1000", javaSync.get("_id"));
        assertEquals("232-1000", morphia.get("_id"));
        // The type cycles every four fields: field 6 gives 6 % 4 = 2, a Double.
        Class<?>[] types = {String.class, Date.class, Double.class, Long.class};
        for (int field = 0; field < 20; field++) {
            assertEquals(types[field % 4], javaSync.get("val" + field).getClass());
            assertSameValue(javaSync.get("val" + field), morphia.get("val_" + field));
        }
        List<?> javaSyncArr = (List<?>) javaSync.get("arr");
        List<?> morphiaArr = (List<?>) morphia.get("arr");
        assertEquals(20, javaSyncArr.size());
        assertEquals(20, morphiaArr.size());
        for (int el = 0; el < 20; el++) {
            Document sub = (Document) javaSyncArr.get(el);
            Map<?, ?> morphiaSub = ((com.mongodb.DBObject) morphiaArr.get(el)).toMap();
            for (int field = 0; field < 10; field++) {
                assertEquals(types[field % 4], sub.get("subval" + field).getClass());
                assertSameValue(sub.get("subval" + field), morphiaSub.get("subval" + field));
            }
        }
    }

    @Test
    public void connectionStringIsFirstLineOfFileElseLocalhost() throws Exception {
        Path file = Paths.get("connection_string");
        for (Class<?> program : new Class<?>[]{DrvmarkJavaSync.class, DrvmarkMorphia.class}) {
            // Only the first of the two lines may be used.
            Files.write(file, "mongodb://db.example:27018\nmongodb://second\n".getBytes());
            assertEquals("mongodb://db.example:27018", call(program, "getConnectionString"));
            Files.delete(file);
            assertEquals("mongodb://localhost", call(program, "getConnectionString"));
        }
    }

    private static void assertSameValue(Object expected, Object actual) {
        if (expected instanceof Double) {
            // Doubles are compared within 1e-9, all other values for exact equality.
            assertEquals((Double) expected, (Double) actual, 1e-9);
        } else {
            assertEquals(expected, actual);
        }
    }

    private static void assertSum(String printed) {
        // Every record adds subval2 of element 10, 10 * 2 * pi.
        String line = printed.substring(printed.indexOf("Sum is ") + 7).split("\\R")[0];
        // 1500 * 20 * pi is about 94247.78, checked to within 1e-6.
        assertEquals(numRecs * 20 * Math.PI, Double.parseDouble(line), 1e-6);
    }

    private static void assertPhasesLogged(String mode) {
        // java-sync is the name worker passes to every constructor.
        Document results = client.getDatabase("results").getCollection("driver").find(new Document("_id", "java-sync")).first();
        // matches needs the whole key to be create, read or update, so a count of 3 means all
        // three phases were logged under this mode.
        assertEquals(3, ((Document) results.get(mode)).keySet().stream().filter(k -> k.matches("create|read|update")).count());
    }

    private static String runWorker(Class<?> program, int thread, String mode) throws Exception {
        Runnable worker = (Runnable) worker(program, thread, mode);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each println straight into the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            worker.run();
        } finally {
            // Restoring in finally keeps System.out correct for later tests even if run throws.
            System.setOut(out);
        }
        return printed.toString();
    }

    private static Object worker(Class<?> program, int thread, String mode) throws Exception {
        // The constructor takes thread, client, record count, name, mode and a final string,
        // passed here as "all".
        Constructor<?> constructor = Class.forName(program.getName() + "$SingleThreadTest").getDeclaredConstructor(
                int.class, MongoClient.class, int.class, String.class, String.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(thread, client, numRecs, "java-sync", mode, "all");
    }

    /** Calls the named method on target, or the static one when target is a Class. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Only the name and parameter count are matched, and the first declared match is
            // invoked.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    // Static methods are invoked with a null receiver.
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets the test see the method's own exception instead of the
                    // reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
