package com.netease.nimlib.sdk;

/**
 * The texts of the status-bar notifications. A %s is the sender's name, the %d of
 * status_bar_multi_messages_incoming the number of sessions with new messages.
 */
public class NimStrings {

    /**
     * These are format patterns. Keep each %s, or the %d below, because the SDK fills in the
     * sender's name or a count.
     */
    public String status_bar_ticker_text = "%s: new message";
    /**
     * The %d takes a number, not a name.
     */
    public String status_bar_multi_messages_incoming = "New messages from %d sessions";
    /**
     * Has no %s, because with hidden content the sender is not shown.
     */
    public String status_bar_hidden_message_content = "You have a new message";
    public String status_bar_image_message = "%s sent a picture";
    public String status_bar_audio_message = "%s sent a voice message";
    public String status_bar_video_message = "%s sent a video";
    public String status_bar_file_message = "%s sent a file";
    public String status_bar_location_message = "%s sent a location";
    public String status_bar_notification_message = "%s sent a notification";
    public String status_bar_custom_message = "%s sent a message";
    public String status_bar_avchat_message = "%s: call";
    public String status_bar_tip_message = "%s sent a tip";
    public String status_bar_unsupported_message = "%s sent a message this version cannot show";
}
