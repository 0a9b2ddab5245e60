/*
 * Holds one cue's language code and its text. The text can be built up in pieces by appending, and
 * output prints both values, turning each carriage return into "<br>".
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data;

public class Subtitle {

    private String mLang = "";
    private String mSubtitle = null;

    public void setLang(String _lang) {
        mLang = _lang;
    }

    public String getLang() {
        return mLang;
    }

    public void setSubtitle(String _subtitle) {
        mSubtitle = _subtitle;
    }

    /**
     * Appends to the current text. A null text counts as empty, so the first append simply sets
     * it.
     */
    public void setAppendSubtitle(String _subtitle) {
        StringBuffer sb = new StringBuffer();
        if (mSubtitle != null) {
            sb.append(mSubtitle);
        }
        sb.append(_subtitle);
        mSubtitle = sb.toString();
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void output() {
        char cr[] = {'\r'};
        System.out.println("[SUBTITLE LANG = " + mLang + "]");
        System.out.println(mSubtitle.replaceAll(new String(cr), "<br>"));
    }
}
