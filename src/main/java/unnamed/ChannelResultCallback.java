package unnamed;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;

/**
 * Answers a radar call on the main thread: kind 0 answers sendHeartbeat with {ok, message}, kind 1
 * answers flushQueue with {sent, pending}.
 */
public final class ChannelResultCallback implements Function2<Object, Object, Unit> {
    private final int kind;
    private final Handler handler;
    private final MethodChannel.Result result;

    public ChannelResultCallback(int kind, Handler handler, MethodChannel.Result result) {
        this.kind = kind;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public Unit invoke(Object first, Object second) {
        String[] names = kind == 0 ? new String[]{"ok", "message"} : new String[]{"sent", "pending"};
        handler.post(() -> result.success(MapsKt.mapOf(new Pair[]{
                new Pair(names[0], first),
                new Pair(names[1], second)
        })));
        return Unit.INSTANCE;
    }
}
