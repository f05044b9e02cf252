package unnamed;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * Builds a MediaRecorder bound to a context, as API 31 and later expect.
 */
public final class MediaRecorderFactory {
    private MediaRecorderFactory() {
    }

    public static MediaRecorder create(Context context) {
        return new MediaRecorder(context);
    }
}
