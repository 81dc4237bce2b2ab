/*
 * Benchmarks the synchronous MongoDB Java driver by timing create, read and update passes over
 * generated documents and storing the timings in one results document. main reads a connection
 * string and clears the earlier results entry for this language. It then runs one test over all
 * sections on a single collection, followed by a four-thread test that runs one section at a time
 * across separate collections. Each SingleThreadTest writes through processBatch in unordered bulk
 * writes and reports each section's seconds with $max, while the outer class records overall
 * totals with $set. All workers share the one MongoClient opened in main.
 */
package com.mongodb.proservices.drvmark;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

public class DrvmarkJavaSync {
    static private final boolean verbose = true;
    /**
     * The single-threaded run writes all 1000000 records to one collection, while the parallel run
     * splits them so each of the four threads writes 250000.
     */
    static private final int numRecords = 1000000;
    static private final String language = "java-sync";
    /**
     * Number of write models per bulkWrite; create and update flush whenever their counter is a
     * multiple of this.
     */
    static private final int batchSize = 1000;
    /**
     * Shape of each generated document: 20 top-level fields val0 to val19, plus an arr of 20
     * sub-documents, each with subval0 to subval9.
     */
    static private final int topFields = 20;
    static private final int arrObjSize = 10;
    static private final int arrSize = 20;

    /**
     * Order matters because the parallel run walks this list in turn, so read and update find the
     * documents that the earlier create section wrote.
     */
    static private List<String> sections = Arrays.asList("create", "read", "update");

    private static final int nThreads = 4;

    /**
     * The old results document is deleted first because section timings are merged with $max, and
     * a larger value left from an earlier run would otherwise survive.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        String connectionString = getConnectionString();
        try (MongoClient logconnection = new MongoClient(new MongoClientURI(connectionString.trim()))) {
            MongoDatabase logdb = logconnection.getDatabase("results");
            logdb.getCollection("driver").deleteOne(new Document("_id", language));

            // The single-threaded run uses records_0 and the parallel run uses records_1 to
            // records_4, so neither reads the other's data.
            runSingleThreaded(logconnection, logdb);
            runMultiThreaded(logconnection, logdb);
        }
    }

    private static void runSingleThreaded(MongoClient logconnection, MongoDatabase logdb) {
        long start = System.currentTimeMillis();
        SingleThreadTest test = new SingleThreadTest(0, logconnection, numRecords, language, "linear", "all");
        test.run();
        long end = System.currentTimeMillis();
        // Integer division truncates to whole seconds, so 1999 ms is logged as 1.
        long timeTaken = (end - start) / 1000;

        Document updateobj = new Document();
        updateobj.append("linear.total", timeTaken);
        logResults(logdb, updateobj);
    }

    private static void runMultiThreaded(MongoClient logconnection, MongoDatabase logdb) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (String section : sections) {
            // A fresh pool per section, shut down and awaited before the next one starts, acts as
            // a barrier: no thread begins reading until all four have finished creating, unless
            // the one-hour wait runs out.
            ExecutorService exec = Executors.newFixedThreadPool(nThreads);

            for (int thread = 0; thread < nThreads; thread++) {
                // Thread numbers start at 1, giving collections records_1 to records_4 and leaving
                // records_0 to the single-threaded run; 1000000 / 4 gives 250000 records each.
                exec.execute(new SingleThreadTest(thread + 1, logconnection, numRecords / nThreads, language, "parallel", section));
            }

            exec.shutdown();
            exec.awaitTermination(1, TimeUnit.HOURS);
        }

        long end = System.currentTimeMillis();
        // The parallel total spans all three sections, including pool setup and waiting, and is
        // not a sum of per-thread times.
        long timeTaken = (end - start) / 1000;

        Document updateobj = new Document();
        updateobj.append("parallel.total", timeTaken);
        logResults(logdb, updateobj);
    }

    private static String getConnectionString() throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader("connection_string"))) {
            // Only the first line is used; main trims surrounding whitespace before parsing it as
            // a URI.
            String connectionString = br.readLine();
            if (connectionString == null) {
                throw new IOException("connection_string is empty");
            }
            return connectionString;
        } catch (IOException e) {
            // A missing file, or an empty one, is also an IOException, so it falls back to localhost.
            System.err.println("Could not read connecting_string file.  Defaulting to mongodb://localhost");
            System.err.println();
            return "mongodb://localhost";
        }
    }

    /**
     * $set with upsert overwrites any earlier total and creates the document if no worker has
     * written it yet.
     */
    private static void logResults(MongoDatabase logdb, Document updateobj) {
        logdb.getCollection("driver").
                updateOne(new Document("_id", language),
                          new Document("$set", updateobj),
                          new UpdateOptions().upsert(true));
    }

    /**
     * Runs the chosen section, or all three in create, read, update order, against its own
     * collection records_<threadNum> in database drvmark-<language>. The bulk list is reused
     * across sections.
     */
    private static class SingleThreadTest implements Runnable {
        private final MongoClient connection;
        private final MongoDatabase db;
        private final MongoDatabase logdb;
        private final MongoCollection<Document> collection;
        private final int threadNum;
        private final int numRecs;
        private final String language;
        private final String testMode;
        private final ArrayList<WriteModel<Document>> bulk = new ArrayList<>();
        private final String section;

        SingleThreadTest(final int t, final MongoClient c, final int n, String l, String m, String s) {
            threadNum = t;
            connection = c;
            numRecs = n;
            language = l;
            testMode = m;
            section = s;

            db = connection.getDatabase("drvmark-" + language);
            logdb = connection.getDatabase("results");
            collection = db.getCollection("records_" + threadNum);
        }

        @Override
        public void run() {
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
            long start = System.currentTimeMillis();
            // Iterates the whole collection, so it depends on runCreate having filled it earlier
            // in this instance or in a previous section.
            MongoCursor<Document> cursor = collection.find().iterator();
            bulk.clear();
            int r = 0;
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                Set<String> fieldsets = doc.keySet();
                // The key names are copied to an array before editing through doc.put. Only
                // top-level string values change; the nested arr documents and _id stay as they
                // were.
                String[] fields = fieldsets.toArray(new String[]{});
                for (String field : fields) {
                    if (!field.equals("_id")) {
                        Object val = doc.get(field);
                        if (val instanceof String) {
                            doc.put(field, doc.getString(field) + " (modified) ");
                        }
                    }
                }

                // Replaces the whole stored document matched by _id with the edited copy.
                bulk.add(new ReplaceOneModel<>(new Document("_id", doc.get("_id")), doc));
                // Because r starts at 0 here, the first flush sends a single replacement, and
                // after that each flush at r = 1000, 2000, and so on sends the 1000 documents read
                // since.
                if (r % batchSize == 0) {
                    if (processBatch(bulk)) {
                        bulk.clear();
                        if (verbose)
                            System.out.println(r + " updated");
                    } else {
                        System.err.println("Error in bulk load");
                        // System.exit ends the whole JVM, which also stops any other parallel
                        // workers.
                        System.exit(1);
                    }
                }
                r++;
            }

            // Sends whatever is left after the last full batch; processBatch returns true for an
            // empty list, so an exact multiple needs no special case.
            if (processBatch(bulk)) {
                bulk.clear();
                if (verbose)
                    System.out.println(r + " updated");
            } else {
                System.err.println("Error in bulk load");
                System.exit(1);
            }

            long end = System.currentTimeMillis();
            long timeTaken = (end - start) / 1000;


            // Section timings go through the inner logResults, which keeps the larger of the
            // stored and new values.
            logResults(new Document(testMode + ".update", timeTaken));
        }

        private void runRead() {
            long start = System.currentTimeMillis();
            MongoCursor<Document> cursor = collection.find().iterator();
            Double sum = 0.0;
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                // Relies on generateRecord's layout, where arr is a list of Documents with at
                // least 11 elements.
                ArrayList<Document> subRecs = (ArrayList<Document>) doc.get("arr");
                // subval2 of element 10 is pi * 2 * 10, about 62.83, in every record, and
                // runUpdate leaves nested values unchanged, so the printed sum is about 62.83
                // times the document count.
                sum += (Double) subRecs.get(10).get("subval2");
            }
            System.out.println("Sum is " + sum);

            long end = System.currentTimeMillis();
            long timeTaken = (end - start) / 1000;

            logResults(new Document(testMode + ".read", timeTaken));
        }

        private void runCreate() {
            long start = System.currentTimeMillis();
            // Dropping first lets repeated runs insert the same _id values again without
            // duplicate-key errors.
            collection.drop();

            int r;
            // Record numbers run from 1 to numRecs, so with batchSize 1000 each flush at r = 1000,
            // 2000 and so on sends exactly 1000 inserts.
            for (r = 1; r <= numRecs; r++) {
                Document rec = generateRecord(r);
                bulk.add(new InsertOneModel<>(rec));
                if (r % batchSize == 0) {
                    if (processBatch(bulk)) {
                        bulk.clear();
                        if (verbose)
                            System.out.println(r + " inserted");
                    } else {
                        System.err.println("Error in bulk load");
                        System.exit(1);
                    }
                }
            }

            if (processBatch(bulk)) {
                bulk.clear();
                if (verbose)
                    System.out.println(r + " inserted");
            } else {
                System.err.println("Error in bulk load");
                System.exit(1);
            }

            long end = System.currentTimeMillis();
            long timeTaken = (end - start) / 1000;

            logResults(new Document().append(testMode + ".create", timeTaken));
        }

        /**
         * Returns true once the batch is written. It returns false on a fatal bulk error, on
         * interruption, or after ten attempts that each fail with another MongoException. An empty
         * list returns true at once.
         */
        boolean processBatch(ArrayList<WriteModel<Document>> records) {
            boolean fatalerror = false;
            boolean success = false;
            int retries = 0;
            final int maxRetries = 10;

            if (records.size() == 0) {
                return true;
            }

            while (!fatalerror && (retries < maxRetries) && !success) {
                retries++;
                try {
                    // Unordered, so the server keeps applying the remaining models after one of
                    // them fails.
                    collection.bulkWrite(records, new BulkWriteOptions().ordered(false));
                    success = true;
                } catch (MongoBulkWriteException err) {
                    // A bulk error on the first attempt is always fatal. On later attempts only
                    // duplicate-key errors are tolerated, because an earlier attempt that failed
                    // midway may already have written those documents.
                    if (retries == 1) {
                        fatalerror = true;
                    } else {
                        for (BulkWriteError bwerror : err.getWriteErrors()) {
                            if (bwerror.getCategory() != ErrorCategory.DUPLICATE_KEY) {
                                fatalerror = true;
                                System.err.println(bwerror.getMessage());
                                break;
                            }
                        }
                    }

                    // fatalerror is still false here only on a retry whose errors were all
                    // duplicate keys, which counts as done.
                    if (!fatalerror) {
                        success = true;
                    }
                } catch (MongoException err) {
                    // We hit something.  Pause, then retry
                    try {
                        // This catch sees only other MongoExceptions, since
                        // MongoBulkWriteException is a subclass and is caught above. An
                        // interrupted sleep ends the retries.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        fatalerror = true;
                    }

                    System.err.println("Error: " + err.getMessage());
                }
            }

            return success;
        }

        Document generateRecord(final int recnum) {
            String fldpfx = "val";

            // The _id joins the remainder mod 256 with the record number; record 300 gets
            // "44-300", so ids stay unique per record and begin with one of 256 prefixes.
            String id = (recnum % 256) + "-" + recnum;

            Document doc = new Document();
            doc.append("_id", id);

            int tf;
            for (tf = 0; tf < topFields; tf++) {
                String fldname = fldpfx + tf;
                // Types rotate every four fields: val0 string, val1 Date, val2 double, val3 long,
                // then val4 string again, and so on.
                switch (tf % 4) {
                case 0:
                    doc.put(fldname, "Lorem ipsum dolor sit amet, consectetur adipiscing elit.");
                    break;

                case 1:
                    // Date takes milliseconds since the epoch; val17 of record 1000000 is 17 *
                    // 1000000 = 17000000 ms.
                    doc.put(fldname, new Date(tf * recnum));
                    break;

                case 2:
                    doc.put(fldname, Math.PI * tf);
                    break;

                case 3:
                    doc.put(fldname, (long) (recnum + tf));
                    break;
                }
            }

            // The sub-record values come from the field index, so subval2 of element 3 is
            // pi * 2 * 3.
            ArrayList<Document> subRecs = new ArrayList<>();
            for (int el = 0; el < arrSize; el++) {
                Document subrec = new Document();
                for (int subrecField = 0; subrecField < arrObjSize; subrecField++) {
                    String fldname = "subval" + subrecField;

                    // Same four-way type rotation as the top-level fields, keyed on the subfield
                    // index.
                    switch (subrecField % 4) {
                    case 0:
                        subrec.put(fldname, "Nunc finibus pretium dignissim. Aenean ut nisi finibus");
                        break;

                    case 1:
                        // int arithmetic; the largest product, 9 * 1000000 * 19 = 171000000,
                        // still fits in an int.
                        subrec.put(fldname, new Date(subrecField * recnum * el));
                        break;

                    case 2:
                        subrec.put(fldname, Math.PI * subrecField * el);
                        break;

                    case 3:
                        // For recnum 5 and el 2, subval3 is 5 + 3 * 2 = 11, stored as a long.
                        subrec.put(fldname, (long) (recnum + subrecField * el));
                        break;
                    }
                }
                subRecs.add(subrec);
            }
            doc.append("arr", subRecs);

            return doc;
        }

        /**
         * $max with upsert keeps the larger of the stored and new value for each key, so when four
         * parallel threads report the same section, the slowest thread's time remains.
         */
        private void logResults(Document updateobj) {
            logdb.getCollection("driver").
                    updateOne(new Document("_id", language),
                              new Document("$max", updateobj),
                              new UpdateOptions().upsert(true));
        }
    }
}
