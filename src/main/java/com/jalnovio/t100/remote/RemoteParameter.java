package com.jalnovio.t100.remote;

import android.media.MediaRecorder;

/**
 * Holds the video settings as three text fields (size name, codec name, frame rate) and maps them
 * to sizes and codec ids.
 */
public class RemoteParameter {

    // video default parameter
    public static final int DEFAULT_VIDEO_WIDTH = 352;
    public static final int DEFAULT_VIDEO_HEIGHT = 288;
    public static final int DEFAULT_VIDEO_FRAMERATE = 5;
    public static final int DEFAULT_VIDEO_ENCODER = MediaRecorder.VideoEncoder.H263;
    /**
     * Equal to FFMPEG_CODEC_ID_H263.
     */
    public static final int DEFAULT_VIDEO_DECODER = 5;

    // video sharp parameter
    // video resolution is "640 * 480", video encoder is "MPEG4"
    public static final String VIDEO_PARAMETER_STRING_SHARP = "vga,mpeg4,3";

    // video smooth parameter
    // video resolution is "352 * 288", video encoder is "H263"
    public static final String VIDEO_PARAMETER_STRING_SMOOTH = "cif,h263,10";
    /**
     * The third field is the frame rate: 3 for the sharp string, 10 for the smooth one.
     */
    public static final String DEFAULT_VIDEO_PARAMETER = VIDEO_PARAMETER_STRING_SMOOTH;

    // Android Glue Data, ffmpeg H263 codec id is defined as AV_CODEC_ID_H263
    public static final int FFMPEG_CODEC_ID_MPEG4 = 13;
    public static final int FFMPEG_CODEC_ID_H263 = 5;
    public static final int FFMPEG_CODEC_ID_H263I = 21;
    public static final int FFMPEG_CODEC_ID_H263P = 20;

    // name, width, height
    public static final String[][] VIDEO_SIZE = {
            { "qvga", "320", "240" },
            { "vga", "640", "480" },
            { "qcif", "176", "144" },
            { "cif", "352", "288" }
    };
    public static final int DEFAULT_VIDEO_FFMPEG_DECODER = FFMPEG_CODEC_ID_H263;

    // audio default parameter
    public static final int DEFAULT_AUDIO_FOAMAT = MediaRecorder.OutputFormat.AMR_NB;
    public static final int DEFAULT_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;

    private String mVideoSize;
    private String mVideoFormat;
    private String mVideoFrameRate;

    /**
     * Same values as the recorder's AMR-NB frame table, indexed by mode.
     */
    public static final int[] AUDIO_FRAME_LENGHT = { 13, 14, 16, 18, 20, 21, 27, 32 };
    public static final int AUDIO_HEADER_LENGTH = 6;

    public RemoteParameter() {
        mVideoSize = getString(DEFAULT_VIDEO_PARAMETER, 0);
        mVideoFormat = getString(DEFAULT_VIDEO_PARAMETER, 1);
        mVideoFrameRate = getString(DEFAULT_VIDEO_PARAMETER, 2);
    }

    /**
     * Returns null for a null string or a position past the last field; trailing empty fields are
     * dropped by split().
     */
    public static String getString(String from, int pos) {
        if (from != null) {
            String[] ss = from.split(",");
            if (ss != null && ss.length > pos) {
                return ss[pos];
            }
        }
        return null;
    }

    public String getVideoParameterCombined() {
        StringBuilder sb = new StringBuilder();
        // A null field is written as the text "null".
        sb.append(mVideoSize).append(",").append(mVideoFormat).append(",").append(mVideoFrameRate);
        return sb.toString();
    }

    public void setVideoParameters(String _size, String _format, String _framerate) {
        mVideoSize = _size;
        mVideoFormat = _format;
        mVideoFrameRate = _framerate;
    }

    public int getVideoWidth() {
        return getVideoSizeWidth(mVideoSize);
    }

    public int getVideoHeight() {
        return getVideoSizeHeight(mVideoSize);
    }

    public int getVideoFrameRate() {
        // Integer.parseInt throws NumberFormatException if the frame rate is null or not a number.
        return Integer.parseInt(mVideoFrameRate);
    }

    public int getVideoDecoder() {
        return getVideoFfmpegDecoder(mVideoFormat);
    }

    public int getVideoEncoder() {
        return getVideoEncoder(mVideoFormat);
    }

    public static int getVideoSizeWidth(String size) {
        // An unknown or null size name gives 0.
        int ret = 0;
        if (size != null) {
            for (int i = 0; i < VIDEO_SIZE.length; i++) {
                if (size.equals(VIDEO_SIZE[i][0])) {
                    ret = Integer.parseInt(VIDEO_SIZE[i][1]);
                    break;
                }
            }
        }
        return ret;
    }

    public static int getVideoSizeHeight(String size) {
        // An unknown or null size name gives -1, not 0 as for the width.
        int ret = -1;
        if (size != null) {
            for (int i = 0; i < VIDEO_SIZE.length; i++) {
                if (size.equals(VIDEO_SIZE[i][0])) {
                    ret = Integer.parseInt(VIDEO_SIZE[i][2]);
                    break;
                }
            }
        }
        return ret;
    }

    public static int getVideoEncoder(String format) {
        // Only "mpeg4" and "h263" are known; any other name or null gives -1.
        int ret = -1;
        if (format != null) {
            if (format.equals("mpeg4")) {
                ret = MediaRecorder.VideoEncoder.MPEG_4_SP;
            }
            else if (format.equals("h263")) {
                ret = MediaRecorder.VideoEncoder.H263;
            }
        }
        return ret;
    }

    public static int getVideoFfmpegDecoder(String format) {
        // Returns the ffmpeg codec id for the same two names, or -1 otherwise.
        int ret = -1;
        if (format != null) {
            if (format.equals("mpeg4")) {
                // Android Glue Data, MPEG4 codec id, defined as AV_CODEC_ID_MPEG4 = 13
                ret = FFMPEG_CODEC_ID_MPEG4;
            }
            else if (format.equals("h263")) {
                // Android Glue Data, H263 codec id, defined as AV_CODEC_ID_H263 = 5
                ret = FFMPEG_CODEC_ID_H263;
            }
        }
        return ret;
    }
}
