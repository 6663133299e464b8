package com.jalvetix.downloaderforvk.defines;

/**
 * Holds the string keys used to store and read back preference values.
 */
public class PreferencesDefines
{
	/* Last used directory for video */
	public static final String LAST_VIDEO_DIRECTORY = "last_video_directory";

	/* Last used directory for audio */
	public static final String LAST_AUDIO_DIRECTORY = "last_audio_directory";
}
