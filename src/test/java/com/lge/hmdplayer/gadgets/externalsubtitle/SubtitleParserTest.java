package com.lge.hmdplayer.gadgets.externalsubtitle;

import static org.junit.Assert.assertEquals;

import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleData;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.SmiParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {

    private static SubtitleData smi(String text) throws Exception {
        return new SmiParser(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8").parse();
    }

    @Test
    public void smiCuesAreFoundByTime() throws Exception {
        SubtitleData data = smi("<SAMI>\n<BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>Hello\n"
                + "<SYNC Start=3000><P Class=KRCC>World\n"
                + "<SYNC Start=5000><P Class=KRCC>&nbsp;\n"
                + "</BODY>\n</SAMI>\n");

        data.moveIndex(1500, "KRCC", 10000);
        assertEquals("Hello", data.getSubtitleString("KRCC"));
        data.moveIndex(3500, "KRCC", 10000);
        assertEquals("World", data.getSubtitleString("KRCC"));
    }
}
