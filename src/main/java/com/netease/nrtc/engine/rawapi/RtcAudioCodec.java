/*
 * Maps audio codec names to integer codes and tells whether a code is one of the four known
 * codecs; nested interfaces hold application and complexity levels.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcAudioCodec {
    String CODEC_G711_NAME = "g711";
    String CODEC_G722_NAME = "g722";
    String CODEC_OPUS_NAME = "opus";
    String CODEC_ILBC_NAME = "ilbc";

    int Codec_Unknown = -1;
    int Codec_G711 = 2;
    int Codec_G722 = 3;
    int Codec_Opus = 4;
    int Codec_ILBC = 5;

    /**
     * Matches the name exactly and case-sensitively, so "opus" gives 4 but "Opus" gives
     * Codec_Unknown (-1); a null name throws NullPointerException from the string switch.
     */
    static int codecIndex(String codec) {
        switch (codec) {
            case CODEC_G711_NAME:
                return Codec_G711;
            case CODEC_ILBC_NAME:
                return Codec_ILBC;
            case CODEC_G722_NAME:
                return Codec_G722;
            case CODEC_OPUS_NAME:
                return Codec_Opus;
            default:
                break;
        }
        return Codec_Unknown;
    }

    /**
     * True only for codes 2 to 5, so Codec_Unknown from codecIndex yields false and an unknown
     * name is rejected by codecIndex followed by isSupported.
     */
    static boolean isSupported(int codec) {
        switch (codec) {
            case Codec_ILBC:
            case Codec_G711:
            case Codec_G722:
            case Codec_Opus:
                return true;
            default:
                return false;
        }
    }

    interface Application {
        int kSpeech = 1;
        int kMusic = 2;
    }

    /**
     * Complexity levels run 0 to 10, each constant equal to its own number.
     */
    interface Complexity {
        int kComplexity0 = 0;
        int kComplexity1 = 1;
        int kComplexity2 = 2;
        int kComplexity3 = 3;
        int kComplexity4 = 4;
        int kComplexity5 = 5;
        int kComplexity6 = 6;
        int kComplexity7 = 7;
        int kComplexity8 = 8;
        int kComplexity9 = 9;
        int kComplexity10 = 10;
    }

}
