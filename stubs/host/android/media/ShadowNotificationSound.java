package android.media;

import android.content.Context;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's speaker: Robolectric's RingtoneManager gives no ringtone. Here
 * getRingtone gives one whose play() keeps the sound's Uri in {@link #played}.
 */
@Implements(RingtoneManager.class)
public class ShadowNotificationSound {
    public static final List<Uri> played = new ArrayList<>();

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri uri) {
        return new Ringtone(context, false) {
            @Override
            public void play() {
                // Only records; the real Ringtone plays aloud.
                played.add(uri);
            }
        };
    }
}
