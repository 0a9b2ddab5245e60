// Stand-in for the phone maker's TimedTextEx (android.media, a platform extension); not the
// maker's code. Wraps a cue of the platform's android.media.TimedText, which carries 3GPP timed
// text (3GPP TS 26.245), and tells its MIME type.
package android.media;

public class TimedTextEx {
    private static final String MIMETYPE_TEXT_3GPP = "text/3gpp-tt";

    private final TimedText mTimedText;
    private final String mMimeType;

    private TimedTextEx(TimedText timedText, String mimeType) {
        mTimedText = timedText;
        mMimeType = mimeType;
    }

    public static TimedTextEx getInstance(TimedText timedText) {
        return new TimedTextEx(timedText, MIMETYPE_TEXT_3GPP);
    }

    public String getMimeType() {
        return mMimeType;
    }
}
