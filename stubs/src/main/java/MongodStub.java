/*
 * Stand-in for a MongoDB server, for running the drvmark programs here: not MongoDB. It hands the
 * wire protocol, the storing, querying and updating on to mongo-java-server with its H2 backend on
 * a compressed data file, and serves 127.0.0.1:27017 until stopped.
 *
 * The one thing it does itself is the programs' plain find (empty filter, no sort, projection,
 * skip or limit): the library would collect every match on the heap and send it in one reply, too
 * big for a million records, so the stand-in streams the collection's H2 map in batches instead.
 */

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.AbstractCursor;
import de.bwaldvogel.mongo.backend.h2.H2Backend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

public class MongodStub extends H2Backend {
    private static final int defaultBatchSize = 1000;

    public static void main(String[] args) {
        String file = args.length > 0 ? args[0] : "mongod-stub.mv.db";
        MongoServer server = new MongoServer(new MongodStub(new MVStore.Builder().fileName(file).compress().open()));
        server.bind("127.0.0.1", 27017);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in on 127.0.0.1:27017, data in " + file);
    }

    MongodStub(MVStore store) {
        super(store);
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        String namespace = databaseName + "." + query.get("find");
        String mapName = "databases." + namespace;
        if (!command.equals("find") || !isPlainFind(query) || !getMvStore().hasMap(mapName)) {
            return super.handleCommand(channel, databaseName, command, query);
        }
        Number batchSize = (Number) query.get("batchSize");
        MapCursor cursor = new MapCursor(getCursorRegistry().generateCursorId(), getMvStore().openMap(mapName));
        List<Document> firstBatch = cursor.takeDocuments(batchSize == null ? 0 : batchSize.intValue());
        long cursorId = 0;
        if (!cursor.isEmpty()) {
            getCursorRegistry().add(cursor);
            cursorId = cursor.getId();
        }
        Document reply = new Document("id", cursorId)
                .append("ns", namespace)
                .append("firstBatch", firstBatch);
        return new Document("cursor", reply).append("ok", 1.0);
    }

    private static boolean isPlainFind(Document query) {
        for (String option : new String[]{"filter", "sort", "projection"}) {
            Object value = query.get(option);
            if (value != null && !((Map<?, ?>) value).isEmpty()) {
                return false;
            }
        }
        return query.get("skip") == null && query.get("limit") == null;
    }

    /**
     * Hands out the map's documents in key order. Each batch seeks again from the last key handed
     * out, since an iterator held while the collection is written to can lose its chunks.
     */
    private static class MapCursor extends AbstractCursor {
        private final MVMap<Object, Document> map;
        private Object lastKey;

        MapCursor(long id, MVMap<Object, Document> map) {
            super(id);
            this.map = map;
        }

        private Object nextKey() {
            return lastKey == null ? map.firstKey() : map.higherKey(lastKey);
        }

        @Override
        public boolean isEmpty() {
            return nextKey() == null;
        }

        @Override
        public List<Document> takeDocuments(int count) {
            int limit = count > 0 ? count : defaultBatchSize;
            List<Document> documents = new ArrayList<>();
            Object from = nextKey();
            if (from == null) {
                return documents;
            }
            org.h2.mvstore.Cursor<Object, Document> cursor = map.cursor(from);
            while (documents.size() < limit && cursor.hasNext()) {
                lastKey = cursor.next();
                documents.add(cursor.getValue());
            }
            return documents;
        }
    }
}
