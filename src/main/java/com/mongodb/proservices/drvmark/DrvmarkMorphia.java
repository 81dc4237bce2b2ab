/*
 * Runs a MongoDB write, read and update benchmark through Morphia and records the elapsed seconds
 * in the `results.driver` document whose `_id` is the language label. `main` first runs one
 * `SingleThreadTest` that performs every phase on its own database. It then runs the phases one at
 * a time, each across a fixed thread pool whose workers use separate databases. Each worker writes
 * its phase time with `$max`, so the slowest thread's time is kept, while `main` writes the
 * overall totals with `$set`. Generated `TestRecord` documents with embedded `TestSubRecord`
 * arrays are the data that flows through every phase.
 */
package com.mongodb.proservices.drvmark;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.mongodb.morphia.AdvancedDatastore;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.query.Query;

public class DrvmarkMorphia {
    private static final boolean verbose = true;
    /**
     * Total record count for the linear run; the parallel run splits it evenly, so each of the 4
     * threads handles 1,000,000 / 4 = 250,000.
     */
    private final static int numRecords = 1000000;
    private final static String language = "java-sync";
    private static final int batchSize = 1000;            // number of records per batchInsert
    private static final int topFields = 20;                // number of top-level fields in a record
    private static final int arrObjSize = 10;               // number of fields in each object in the array
    private static final int arrSize = 20;                  // number of elements in the array
    /**
     * Order matters: the parallel read and update sections work on the records that the create
     * section puts into each thread's database, so create must come first.
     */
    private static List<String> sections = Arrays.asList("create", "read", "update");
    /**
     * Number of parallel workers, and also the divisor for each worker's record share and the
     * number of parallel databases.
     */
    private static final int nThreads = 4;

    public static void main(final String[] args) throws IOException, InterruptedException {

        String connectionString = getConnectionString();
        try (MongoClient logconnection = new MongoClient(new MongoClientURI(connectionString.trim()))) {
            // The driver document is deleted before any timing is written because the per-phase
            // writes use `$max`, which would otherwise keep a larger time left over from an
            // earlier run.
            MongoDatabase logdb = logconnection.getDatabase("results");
            // Clear results
            logdb.getCollection("driver").deleteOne(new Document("_id", language));

            // Both runs share one client for writing results; the linear run finishes completely
            // before the parallel run starts.
            runSingleThreaded(logconnection, logdb);
            runMultiThreaded(logconnection, logdb);
        }
    }

    private static void runSingleThreaded(final MongoClient logconnection, final MongoDatabase logdb) {
        final long start = System.currentTimeMillis();

        // Thread number 0 selects database `drvmark-java-sync_0`, and section "all" makes `run` do
        // create, read and update in sequence.
        SingleThreadTest test = new SingleThreadTest(0, logconnection, numRecords, language, "linear", "all");
        test.run();

        final long end = System.currentTimeMillis();
        // Integer division truncates to whole seconds, so 1,999 ms is logged as 1.
        final long timeTaken = (end - start) / 1000;

        Document updateobj = new Document();
        updateobj.append("linear.total", timeTaken);
        logResults(logdb, updateobj);
    }

    private static void runMultiThreaded(final MongoClient logconnection, final MongoDatabase logdb) throws InterruptedException {
        final long start = System.currentTimeMillis();

        for (String section : sections) {
            // A new pool per section, shut down and awaited before the next section starts, keeps
            // all create work from overlapping any read.
            ExecutorService exec = Executors.newFixedThreadPool(nThreads);
            for (int thread = 0; thread < nThreads; thread++) {
                // Threads are numbered from 1, so the parallel databases `_1` to `_4` never reuse
                // the linear run's `_0` database.
                exec.execute(new SingleThreadTest(thread + 1, logconnection, numRecords / nThreads, language, "parallel", section));
            }
            exec.shutdown();
            // Blocks for at most one hour; the next section's pool starts only after this wait
            // returns.
            exec.awaitTermination(1, TimeUnit.HOURS);
        }

        final long end = System.currentTimeMillis();
        final long timeTaken = (end - start) / 1000;

        Document updateobj = new Document();
        updateobj.append("parallel.total", timeTaken);
        logResults(logdb, updateobj);
    }

    /**
     * Only the first line of the file is used, and a missing, empty or unreadable file falls back
     * to the local default.
     */
    private static String getConnectionString() throws IOException {
        String connectionString;
        try (BufferedReader br = new BufferedReader(new FileReader("connection_string"))) {
            connectionString = br.readLine();
            if (connectionString == null) {
                throw new IOException("connection_string is empty");
            }
        } catch (IOException e) {
            System.err.println("Could not read connecting_string file.  Defaulting to mongodb://localhost");
            System.err.println();
            connectionString = "mongodb://localhost";
        }
        return connectionString;
    }

    /**
     * Unlike the per-phase writes, `$set` stores the total as given. The upsert creates the driver
     * document if the earlier delete removed it.
     */
    private static void logResults(final MongoDatabase logdb, final Document updateobj) {
        logdb.getCollection("driver").updateOne(
                new Document("_id", language),
                new Document("$set", updateobj),
                new UpdateOptions().upsert(true));
    }

    /**
     * Runs the benchmark phases chosen by `section` against its own Morphia datastore and logs
     * each phase's time into the shared results document.
     */
    private static class SingleThreadTest implements Runnable {
        private final MongoClient connection;
        private final Morphia morphia;
        private final AdvancedDatastore datastore;
        private final MongoDatabase logdb;
        private final int threadNum;
        private final int numRecs;
        private final String language;
        private final String testMode;
        private final ArrayList<WriteModel<Document>> bulk = new ArrayList<>();
        private final String section;

        SingleThreadTest(final int t, final MongoClient c, final int n, final String l, final String m, final String s) {
            this.threadNum = t;
            this.connection = c;
            this.numRecs = n;
            this.language = l;
            this.testMode = m;
            this.section = s;

            morphia = new Morphia();
            // The database name combines the language and thread number, for example
            // `drvmark-java-sync_3`, so parallel workers never touch each other's records.
            datastore = (AdvancedDatastore) morphia.createDatastore(connection, "drvmark-" + l + "_" + t);
            morphia.mapPackage("com.mongodb.proservices.drvmark");
            logdb = connection.getDatabase("results");
        }

        @Override
        public void run() {

            // A section name that matches none of "all", "create", "read" or "update" runs no
            // phase and logs nothing.
            if (section.equals("all") || section.equals("create")) {
                runCreate();
            }

            if (section.equals("all") || section.equals("read")) {
                runRead();
            }

            if (section.equals("all") || section.equals("update")) {
                runUpdate();
            }
        }

        private void runUpdate() {
            final long start = System.currentTimeMillis();
            Query<TestRecord> query = datastore.createQuery(TestRecord.class);
            System.out.println("Updating");
            int c = 0;
            // The query loads every stored `TestRecord`. Each record is changed in memory and then
            // saved back on its own, so there is one write per record rather than a batch.
            for (TestRecord t : query) {
                c++;
                t.setVal_0(t.getVal_0() + " (modified");
                t.setVal_4(t.getVal_4() + " (modified");
                t.setVal_8(t.getVal_8() + " (modified");
                t.setVal_12(t.getVal_12() + " (modified");
                t.setVal_16(t.getVal_16() + " (modified");
                datastore.save(t);
            }
            System.out.println("Updated " + c);

            final long end = System.currentTimeMillis();
            final long timeTaken = (end - start) / 1000;
            logResults(new Document(testMode + ".update", timeTaken));
        }

        private void runRead() {
            final long start = System.currentTimeMillis();
            Query<TestRecord> query = datastore.createQuery(TestRecord.class);
            Double sum = 0.0;
            for (TestRecord t : query) {
                // Takes element index 10 (`arrObjSize`) of the 20-element array, whose `subval2`
                // is 10 × 2π ≈ 62.83. The sum is therefore about 62.83 times the number of records
                // read.
                sum += t.getArr().get(arrObjSize).getSubval2();
            }
            System.out.println("Sum is " + sum);

            final long end = System.currentTimeMillis();
            final long timeTaken = (end - start) / 1000;
            logResults(new Document(testMode + ".read", timeTaken));
        }

        private void runCreate() {
            final long start = System.currentTimeMillis();
            // Opens the same database that the datastore uses, through the plain driver API, so
            // that the collection can be dropped directly.
            MongoDatabase db = connection.getDatabase(datastore.getDB().getName());
            MongoCollection<Document> collection = db.getCollection("records-0");
            // `records-0` is the collection that `TestRecord` maps to; dropping it clears the
            // previous run's documents before inserting.
            collection.drop();

            System.out.println("Creating records");
            ArrayList<TestRecord> batch = new ArrayList<>();
            int r;
            for (r = 1; r <= numRecs; r++) {
                TestRecord rec = generateRecord(r);
                batch.add(rec);
                // Flushes every 1,000 records; for example, record 2,000 triggers the second save
                // of 1,000 records.
                if ((r % batchSize == 0) && (batch.size() > 0)) {
                    datastore.save(batch);
                    batch.clear();
                    System.out.println(r);
                }
            }
            // Saves any tail that is shorter than a full batch. With 1,000,000 or 250,000 records
            // the count divides evenly, so this is empty.
            if (batch.size() > 0) {
                datastore.save(batch);
                batch.clear();
            }
            System.out.println(r);
            final long end = System.currentTimeMillis();
            final long timeTaken = (end - start) / 1000;
            logResults(new Document()
                    .append(testMode + ".create", timeTaken));
        }

        /**
         * Builds one deterministic record from its number. The id is the number mod 256, a dash,
         * and the number itself, so record 300 gets id "44-300".
         */
        TestRecord generateRecord(final int recnum) {
            // _id
            String id = "" + (recnum % 256) + "-" + recnum;

            TestRecord doc = new TestRecord();
            doc.setId(id);

            final String loremIpsum = "Lorem ipsum dolor sit amet, consectetur adipiscing elit.";
            doc.setVal_0(loremIpsum);
            // Dates are milliseconds since the epoch, scaled by the field position; record 2 gets
            // a `val_5` of 10 ms.
            doc.setVal_1(new Date(1 * recnum));
            doc.setVal_2(1 * Math.PI * 2);
            doc.setVal_3((long) (recnum + 3));
            doc.setVal_4(loremIpsum);
            doc.setVal_5(new Date(5 * recnum));
            doc.setVal_6(3 * Math.PI * 2);
            doc.setVal_7((long) (recnum + 7));
            doc.setVal_8(loremIpsum);
            doc.setVal_9(new Date(9 * recnum));
            doc.setVal_10(5 * Math.PI * 2);
            doc.setVal_11((long) (recnum + 11));
            doc.setVal_12(loremIpsum);
            doc.setVal_13(new Date(13 * recnum));
            doc.setVal_14(7 * Math.PI * 2);
            doc.setVal_15((long) (recnum + 15));
            doc.setVal_16(loremIpsum);
            doc.setVal_17(new Date(17 * recnum));
            doc.setVal_18(9 * Math.PI * 2);
            doc.setVal_19((long) (recnum + 19));

            ArrayList<TestSubRecord> subRecs = new ArrayList<>();
            final String subLoremIpsum = "Nunc finibus pretium dignissim. Aenean ut nisi finibus";
            // Builds 20 subrecords whose values grow with the element index `el`. Element 0 gets
            // epoch dates and 0.0 doubles. The products are computed in `int`, and the largest, 19
            // × 1,000,000 × 9 = 171,000,000, stays within range.
            for (int el = 0; el < arrSize; el++) {
                TestSubRecord tsr = new TestSubRecord();
                tsr.setSubval0(subLoremIpsum);
                tsr.setSubval1(new Date(el * recnum * 1));
                tsr.setSubval2(el * 2 * Math.PI);
                tsr.setSubval3((long) (recnum + el * 3));
                tsr.setSubval4(subLoremIpsum);
                tsr.setSubval5(new Date(el * recnum * 5));
                tsr.setSubval6(Math.PI * el * 6);
                tsr.setSubval7((long) (recnum + el * 7));
                tsr.setSubval8(subLoremIpsum);
                tsr.setSubval9(new Date(el * recnum * 9));
                subRecs.add(tsr);
            }
            doc.setArr(subRecs);
            return doc;
        }

        private void logResults(final Document updateobj) {
            // `$max` keeps the larger of the stored and new time, so when parallel threads report
            // the same field, the slowest thread's time remains.
            logdb.getCollection("driver").updateOne(
                    new Document("_id", language),
                    new Document("$max", updateobj),
                    new UpdateOptions().upsert(true));
        }

    }
}
