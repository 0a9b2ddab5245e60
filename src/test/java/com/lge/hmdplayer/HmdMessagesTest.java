/*
 * Drives the running activity through player errors, info codes and packaged files, and checks
 * what the user sees on the HMD: the toast text, when it appears and fades, and whether the
 * activity finishes. Each test builds a Host, schedules events on the registered media, lets
 * device time pass with Host.run and reads the showing toast through hmdToast. The last two tests
 * call the message table and the DRM manager directly. The DRM test uses ScriptedRights to answer
 * judgeRight from a script.
 */
package com.lge.hmdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.TextView;

import com.lge.hmdplayer.media.LgDrmManager;
import com.lge.hmdplayer.opengl.util.InfoMessage;
import com.lge.lgdrm.DrmContentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Player errors and info as toasts on the HMD display, and DRM refusal. */
@RunWith(RobolectricTestRunner.class)
public class HmdMessagesTest {

    /**
     * Each call makes a new temporary file ending in .mp4 that holds exactly the given bytes, so a
     * test can hand the app either zeros or the dcfV1 container.
     */
    static File file(byte[] content) throws IOException {
        File f = File.createTempFile("movie", ".mp4");
        Files.write(f.toPath(), content);
        return f;
    }

    /** An OMA DRM v1 container: version 1, content type and URI lengths, then both. */
    static byte[] dcfV1() throws IOException {
        // The two length bytes are cast from int, so each string must stay under 256 bytes; here
        // the header is {1, 9, 21}, and with 64 zero bytes of body the container is 3 + 9 + 21 +
        // 64 = 97 bytes.
        ByteArrayOutputStream dcf = new ByteArrayOutputStream();
        byte[] type = "video/mp4".getBytes(StandardCharsets.US_ASCII);
        byte[] cid = "cid:movie@example.com".getBytes(StandardCharsets.US_ASCII);
        dcf.write(new byte[] {1, (byte) type.length, (byte) cid.length});
        dcf.write(type);
        dcf.write(cid);
        dcf.write(new byte[64]);
        return dcf.toByteArray();
    }

    /** The text of the toast showing on the HMD display, or null. */
    static String hmdToast() {
        // getShownDialogs keeps every dialog shown during the test, dismissed ones too, so a
        // dialog counts only while it still shows and carries the toast_message view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(R.id.toast_message);
            if (text != null && d.isShowing()) {
                return text.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void playerErrorToastsOnTheHmdAndFinishesWhenTheToastHasFaded() throws Exception {
        Host host = new Host(file(new byte[64]), 600000, 0);
        // The error comes 1 s into playback, with MEDIA_ERROR_UNKNOWN as what and ERR_CORRUPT as
        // extra.
        host.media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, InfoMessage.ERR_CORRUPT);
        MediaView3D activity = host.start(null);
        host.run(1500);
        assertEquals(activity.getString(R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL), hmdToast());
        // While the toast shows, the activity stays up; it finishes only once the following 4 s
        // have let the toast fade.
        assertFalse(activity.isFinishing());
        host.run(4000);
        assertNull(hmdToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorBeforeTheModelsAreReadyToastsThreeSecondsLater() throws Exception {
        Host host = new Host(file(new byte[64]), 600000, 0);
        // The player cannot open the file, so createPlayer reports error -1 from onStart.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.context, host.uri), new IOException());
        // Taken before start, so the 3 s count from launch; the loop polls in 16 ms frame steps
        // and gives up after 5 s of device time.
        long t0 = SystemClock.uptimeMillis();
        MediaView3D activity = host.start(null);
        while (hmdToast() == null && SystemClock.uptimeMillis() - t0 < 5000) {
            host.run(16);
        }
        // The toast must wait at least 3 s, even though the error is reported during onStart.
        assertTrue(SystemClock.uptimeMillis() - t0 >= 3000);
        assertEquals(activity.getString(R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL), hmdToast());
        host.run(4000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioOnlyAndAudioNotSupportedInfoToastAndPlayOn() throws Exception {
        Host host = new Host(file(new byte[64]), 600000, 0);
        // Both arrive as info with MEDIA_INFO_UNKNOWN as what and the app's code as extra, 0.5 s
        // and 6 s into playback.
        host.media.scheduleInfoAtOffset(500, MediaPlayer.MEDIA_INFO_UNKNOWN, InfoMessage.MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_VIDEO);
        host.media.scheduleInfoAtOffset(6000, MediaPlayer.MEDIA_INFO_UNKNOWN, InfoMessage.MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_AUDIO);
        MediaView3D activity = host.start(null);
        host.run(1000);
        assertEquals(activity.getString(R.string.video_type_not_supported), hmdToast());
        host.run(4500);
        assertEquals(activity.getString(R.string.STR_lgeVideoplayer_POPUPAUDIONOTSUPPORT_NORMAL), hmdToast());
        host.run(4000);
        // Once the second toast has faded, the activity is still up and the player still STARTED,
        // so info codes end nothing.
        assertNull(hmdToast());
        assertFalse(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, host.shadowPlayer().getState());
    }

    @Test
    public void drmPackagedFileWithoutRightsFinishesWithoutPlaying() throws Exception {
        Host host = new Host(file(dcfV1()), 600000, 0);
        // Launched as Host.start does, but as Android does it the finished activity is not resumed
        // (ActivityThread.performResumeActivity skips it); Robolectric's setup() would resume it.
        MediaView3D activity = Robolectric.buildActivity(MediaView3D.class,
                new Intent(Intent.ACTION_VIEW, host.uri).setClass(host.context, MediaView3D.class))
                .create().start().get();
        // The refusal happens within create and start, before any device time passes.
        assertTrue(activity.isFinishing());
        host.run(1000);
        // A second later, no player has started playing the packaged file.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, host.shadowPlayer().getState());
    }

    @Test
    public void infoAndErrorCodesMapToTheirMessages() {
        int unsupported = R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL;
        // Each row pairs a code with the string resource getInfoMessage must return; 9120 and 9210
        // share a message, and 0 and MEDIA_ERROR_IO both give cannot_play_popup.
        int[][] codes = {
                {9110, R.string.STR_lgeVideoplayer_POPUPAUDIONOTEXISTED_NORMAL},
                {9120, R.string.video_type_not_supported}, {9210, R.string.video_type_not_supported},
                {9130, R.string.STR_lgeVideoplayer_POPUPVIDEOBITRATENA_NORMAL},
                {9200, R.string.STR_lgeVideoplayer_POPUPAUDIONOTSUPPORT_NORMAL},
                {9400, R.string.STR_lgeVideoplayer_POPUPNOTWORKPROPERLY_NORMAL},
                {-1, unsupported}, {-4, unsupported}, {-10, unsupported}, {-16, unsupported},
                {0, R.string.cannot_play_popup}, {MediaPlayer.MEDIA_ERROR_IO, R.string.cannot_play_popup},
        };
        for (int[] code : codes) {
            // The code leads the failure message, so a failing row names itself.
            assertEquals("code " + code[0], code[1], InfoMessage.getInfoMessage(code[0]));
        }
    }

    /** A rights agent that answers judgeRight from a script, to walk LgDrmManager's result mapping. */
    @Implements(DrmContentSession.class)
    public static class ScriptedRights {
        /**
         * Static because Robolectric creates the shadow instances; each case sets the script and
         * resets the count of judgeRight calls.
         */
        static int[] answers;
        static int asked;

        @Implementation
        protected int judgeRight(int permission, boolean allowRetrieval) {
            // The index is capped at the last answer, so a spent script repeats it: with {1, 1, 6}
            // the calls return 1, 1, 6, and a fourth would return 6 again.
            return answers[Math.min(asked++, answers.length - 1)];
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply ScriptedRights to DrmContentSession in the
     * rights library's package.
     */
    @Test
    @Config(instrumentedPackages = "com.lge.lgdrm", shadows = ScriptedRights.class)
    public void drmRightsAnswersMapToResultsAndOnlyValidRightsPlay() throws Exception {
        LgDrmManager drm = new LgDrmManager(RuntimeEnvironment.getApplication());
        String plain = file(new byte[64]).getPath();
        String v1 = file(dcfV1()).getPath();
        // OMA DRM v2: an ISO file whose ftyp box names the "odcf" brand.
        String v2 = file(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'o', 'd', 'c', 'f', 0, 0, 0, 0}).getPath();
        // A 64-byte zero file is not DRM content; checkDrmInfo gives 2102 for it, and it still
        // counts as playable.
        assertFalse(drm.isDrmContent(plain));
        assertEquals(2102, drm.checkDrmInfo(plain));
        assertTrue(drm.isPlayableContent(plain));
        assertTrue(drm.isDrmContent(v1) && drm.isDrmContent(v2));
        // file, judgeRight's answers in turn, result
        Object[][] cases = {
                {v1, new int[] {-1}, 2101}, {v1, new int[] {0}, 2103}, {v1, new int[] {9}, 2104},
                {v1, new int[] {10}, 2104}, {v1, new int[] {3}, 2105}, {v1, new int[] {8}, 2105},
                {v1, new int[] {13}, 2105}, {v1, new int[] {2}, 2100}, {v1, new int[] {1}, 2100},
                {v2, new int[] {1, 0}, 2103}, {v2, new int[] {1, 1, -1}, 2101},
                {v2, new int[] {1, 1, 6}, 2105}, {v2, new int[] {1, 1, 2}, 2100},
        };
        // A v1 file asks judgeRight once; a v2 file asks up to three times, and {1, 0} already
        // decides at the second answer.
        for (Object[] c : cases) {
            ScriptedRights.answers = (int[]) c[1];
            ScriptedRights.asked = 0;
            int result = (Integer) c[2];
            assertEquals(Arrays.toString((int[]) c[1]), result, drm.checkDrmInfo((String) c[0]));
            // checkDrmInfo has used up answers, so the script restarts before isPlayableContent
            // asks again; only results 2103 and 2104 may play.
            ScriptedRights.asked = 0;
            assertEquals(result == 2103 || result == 2104, drm.isPlayableContent((String) c[0]));
        }
    }
}
