// Stand-in for Flutter's plugin interface: only the binding that plugins read their engine from.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    class FlutterPluginBinding {
        private final BinaryMessenger binaryMessenger;
        private final long engineId;

        public FlutterPluginBinding(BinaryMessenger binaryMessenger, long engineId) {
            this.binaryMessenger = binaryMessenger;
            this.engineId = engineId;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public long getEngineId() {
            return engineId;
        }
    }
}
