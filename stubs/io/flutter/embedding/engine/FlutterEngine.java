// Stand-in for the Flutter engine: an id and the Dart executor that carries channel calls.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final long engineId;
    private final DartExecutor dartExecutor = new DartExecutor();

    /** An id of 0 stands for an embedding that gives its engines no id. */
    public FlutterEngine(long engineId) {
        this.engineId = engineId;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public long getEngineId() {
        return engineId;
    }
}
