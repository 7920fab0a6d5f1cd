/*
 * Holds one chat message and builds the Android view that shows it in a conversation.
 * getMessageView picks an incoming or outgoing layout from `out`, fills in the date and the
 * HTML-rendered body, then appends attachment views grouped by type with count hints, a map
 * preview for geo, and cards for forwarded messages. getBody produces a one-line text summary and
 * getTitle picks the chat title or the sender's name. Equality, hashing and ordering all depend on
 * mid alone.
 */
package com.callevik.vkmessenger;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.ui.AudioPlayer;
import com.callevik.vkmessenger.ui.R;
import com.callevik.vkmessenger.ui.VKApplication;

import java.util.Arrays;
import java.util.HashMap;

public class VKMessage implements Comparable<VKMessage> {
    /**
     * Values for `out`: OUT_SENT selects the outgoing layout in getMessageView, and any other
     * value gets the incoming layout.
     */
    public static final int OUT_INCOM = 0;
    public static final int OUT_SENT = 1;

    /**
     * Values for read_state; only READ_STATE_NOT_READ is checked, and it tints the view
     * background.
     */
    public static final int READ_STATE_NOT_READ = 0;
    public static final int READ_STATE_READ = 1;

    public int mid;
    public int uid;
    public int from_id;
    public int chat_id;
    public long date;
    public String dateString;
    public String title;
    /**
     * Starts empty, so a message with no text makes getBody fall through to the attachment,
     * forward or map summaries.
     */
    public String body = "";
    public String chat_active;
    public long admin_id;
    public int users_count;

    public int read_state;
    public int out;
    /**
     * A value of 1 shows the sent indicator, and only on outgoing views.
     */
    public int sent;

    public VKUser user;
    public VKGeo geo;

    /**
     * getMessageView sorts this array in place, so its order can change after the first render.
     */
    public VKAttachment[] attachments;
    public VKMessage[] fwd_messages;

    public boolean isShowed = false;
    public boolean isDeleted = false;
    public boolean isUpdated = false;

    /**
     * Two messages are equal when their mids match, even if other fields differ; this agrees with
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof VKMessage) {
            VKMessage message = (VKMessage) o;
            return mid == message.mid;
        }
        else return false;
    }

    @Override
    public int hashCode() {
        return mid;
    }

    @Override
    public String toString() {
        return "uid: " + uid + "; from_id: " + from_id + "; chat_id "+ chat_id + "; body: " + body;
    }

    @Override
    public int compareTo(VKMessage another) {
        // Reverses the order of mid, so larger ids come first: mids 5 and 9 sort as 9, 5.
        return another.mid - mid;
    }

    /**
     * A nonzero chat_id means a group chat, which uses its own title; otherwise the sender's full
     * name is used, or "" when user is unset.
     */
    public String getTitle() {
        if (chat_id != 0) {
            return title;
        }
        else
            return user != null ? user.getFullname() : "";
    }

    /**
     * Uses the first source that is present: the body as HTML reduced to plain text; else the
     * attachment count with a plural word, e.g. 3 gives "3 " plus pluralForm(3, ...); else the
     * forwarded-message count; else the map string when geo is set; else "...".
     */
    public String getBody(Context ctx) {
        return body != null && body.length() > 0 ?
                Html.fromHtml(body).toString() :
                attachments != null && attachments.length > 0 ?
                        attachments.length + " " + Helper.pluralForm(attachments.length, ctx.getString(R.string.attach_1), ctx.getString(R.string.attach_2), ctx.getString(R.string.attach_5)) :
                        fwd_messages != null && fwd_messages.length > 0 ?
                                fwd_messages.length + " " + Helper.pluralForm(fwd_messages.length, ctx.getString(R.string.forward_1), ctx.getString(R.string.forward_2), ctx.getString(R.string.forward_5)) :
                                geo != null ? ctx.getString(R.string.map) : "...";
    }

    /**
     * A non-empty chatUsers map turns on sender avatars in incoming views, looked up by uid; a uid
     * missing from the map gets the placeholder picture.
     */
    public View getMessageView(Context context, View.OnClickListener clickListener, HashMap<Integer, VKUser> chatUsers) {
        // These params are shared by every attachment, geo and forwarded view appended below, so
        // each one wraps its content.
        LinearLayout.LayoutParams attachParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        View messageView;
        if (out == OUT_SENT) {
            messageView = inflater.inflate(R.layout.conversation_item_out, null);

            if (sent == 1)
                messageView.findViewById(R.id.iv_convitem_sent).setVisibility(View.VISIBLE);
        }
        else {
            messageView = inflater.inflate(R.layout.conversation_item_in, null);

            ImageView ivPhoto = (ImageView) messageView.findViewById(R.id.iv_convitem_photo);
            // A null or empty map leaves the photo view as the layout defines it.
            if (chatUsers != null && chatUsers.size() > 0) {
                ivPhoto.setVisibility(View.VISIBLE);
                if (chatUsers.containsKey(uid))
                    ImageCache.getInstance().setImage(ivPhoto, chatUsers.get(uid).photo_medium_rec, -1,5);
                else
                    ivPhoto.setImageResource(R.drawable.contact_nophoto);
            }
        }

        LinearLayout messageContent = (LinearLayout) messageView.findViewById(R.id.layout_covitem_content);
        TextView tvDate = (TextView) messageView.findViewById(R.id.tv_convitem_date);
        tvDate.setText(dateString);
        tvDate.setTypeface(VKApplication.helvetica);

        TextView tvText = (TextView) messageView.findViewById(R.id.tv_convitem_text);
        // A null body is rendered as empty text, which the check below then hides.
        tvText.setText(Html.fromHtml(body != null ? body : ""));
        tvText.setTypeface(VKApplication.helvetica);

        // Hides the empty text view so a message with only attachments shows no blank text line.
        if (tvText.length() == 0)
            tvText.setVisibility(View.GONE);

        // Reads attachments[0], so the array must have at least one element. After sorting by
        // VKAttachment's natural order, the loop treats each run of consecutive equal type values
        // as one group.
        if (attachments != null) {
            Arrays.sort(attachments);
            String curType = attachments[0].type;
            int sameTypeCount = 0;
            for (VKAttachment attach : attachments) {
                // When the type changes, the hint for the finished run is added after that run's
                // views. For types photo, photo, video: two photo views, then "2" plus the photo
                // plural hint, then the video view, with its hint added after the loop.
                if (!curType.equals(attach.type)) {
                    View hintView = getAttachHintView(context, sameTypeCount, curType);
                    if (hintView != null)
                        messageContent.addView(hintView);
                    curType = attach.type;
                    sameTypeCount = 0;
                }

                sameTypeCount++;
                messageContent.addView(getAttachmentView(attach, context, clickListener), attachParam);
            }
            // Closes the last run. Types without a hint, such as audio, return null and add
            // nothing.
            View hintView = getAttachHintView(context, sameTypeCount, attachments[attachments.length - 1].type);
            if (hintView != null)
                messageContent.addView(hintView);
        }

        if (geo != null) {
            messageContent.addView(getGeoView(geo, context, clickListener), attachParam);
        }

        if (fwd_messages != null) {
            // The "fwd" type always yields a hint, so no null check is needed here.
            View hintView = getAttachHintView(context, fwd_messages.length, "fwd");
            messageContent.addView(hintView);
            for (VKMessage fMessage : fwd_messages) {
                messageContent.addView(getFwdMessagesView(fMessage, context, clickListener), attachParam);
            }
        }

        if (read_state == VKMessage.READ_STATE_NOT_READ)
            messageView.setBackgroundColor(context.getResources().getColor(R.color.message_not_read));

        // The tag lets the shared click listener get this message back from the view, and the view
        // id becomes mid.
        messageView.setTag(this);
        messageView.setId(mid);
        messageView.setOnClickListener(clickListener);
        return messageView;
    }

    /**
     * Returns null for any type other than video, photo, doc or fwd, and callers then skip the
     * hint.
     */
    private View getAttachHintView(Context ctx, int attachCount, String type) {
        TextView tvHint = (TextView) LayoutInflater.from(ctx).inflate(R.layout.attach_hint, null);
        tvHint.setTypeface(VKApplication.helvetica);
        String hint;
        if (type.equals("video"))
            hint = attachCount + " " + Helper.pluralForm(attachCount, ctx.getString(R.string.video_1), ctx.getString(R.string.video_2), ctx.getString(R.string.video_5));
        else if (type.equals("photo"))
            hint = attachCount + " " + Helper.pluralForm(attachCount, ctx.getString(R.string.photo_1), ctx.getString(R.string.photo_2), ctx.getString(R.string.photo_5));
        else if (type.equals("doc"))
            hint = attachCount + " " + Helper.pluralForm(attachCount, ctx.getString(R.string.doc_1), ctx.getString(R.string.doc_2), ctx.getString(R.string.doc_5));
        else if (type.equals("fwd"))
            hint = attachCount + " " + Helper.pluralForm(attachCount, ctx.getString(R.string.forward_1), ctx.getString(R.string.forward_2), ctx.getString(R.string.forward_5));
        else
            return null;
        tvHint.setText(hint);
        return tvHint;
    }

    /**
     * Builds a compact card for a forwarded message from its title, formatted date and getBody
     * summary, and adds the avatar only when the forwarded message's user is known.
     */
    private View getFwdMessagesView(VKMessage fwd_message, Context context, View.OnClickListener clickListener) {
        RelativeLayout layoutMessage = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fwd_messages, null);

        TextView tvTitle = (TextView) layoutMessage.findViewById(R.id.tv_fwd_title);
        tvTitle.setTypeface(VKApplication.myriadPro_Bold);
        tvTitle.setText(fwd_message.getTitle());

        TextView tvDate = (TextView) layoutMessage.findViewById(R.id.tv_fwd_date);
        tvDate.setTypeface(VKApplication.helvetica);
        tvDate.setText(Helper.formatDialogDate(fwd_message.date));

        TextView tvBody = (TextView) layoutMessage.findViewById(R.id.tv_fwd_body);
        tvBody.setTypeface(VKApplication.helvetica);
        tvBody.setText(fwd_message.getBody(context));

        if (fwd_message.user != null) {
            ImageView ivPic = (ImageView) layoutMessage.findViewById(R.id.iv_fwd_pic);
            ImageCache.getInstance().setImage(ivPic, fwd_message.user.photo_medium_rec, -1,4);
        }
        return layoutMessage;
    }

    /**
     * Any unrecognised type falls back to a plain TextView that shows the raw type string.
     */
    private View getAttachmentView(VKAttachment attach, Context context, View.OnClickListener clickListener) {
        View result;
        if (attach.type.equals("audio"))
            result = getAudioView(attach, context, clickListener);
        else if (attach.type.equals("photo"))
            result = getPhotoView(attach, context, clickListener);
        else if (attach.type.equals("video"))
            result = getVideoView(attach, context, clickListener);
        else if (attach.type.equals("doc"))
            result = getDocView(attach, context, clickListener);
        else {
            result = new TextView(context);
            ((TextView) result).setText(attach.type);
        }
        return result;
    }

    private View getAudioView(VKAttachment attach, Context context, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.attach_audio, null);

        TextView tvArtist = (TextView) view.findViewById(R.id.tv_audio_artist);
        tvArtist.setText(attach.audio.performer);
        tvArtist.setTypeface(VKApplication.myriadPro_Bold);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_audio_title);
        tvTitle.setText(attach.audio.title);
        tvTitle.setTypeface(VKApplication.helvetica);

        Button btnPlay = (Button) view.findViewById(R.id.btn_audio_play);
        // The play button's clicks go to the AudioPlayer from the same layout rather than to
        // clickListener, and the player gets a reference to the button.
        AudioPlayer player = (AudioPlayer) view.findViewById(R.id.audio_player);
        btnPlay.setOnClickListener(player);
        player.setButton(btnPlay);
        player.setAudio(attach.audio);

        return view;
    }

    private View getPhotoView(VKAttachment attach, Context context, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.attach_photo, null);

        ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
        // Loads src_big scaled to the message_content_width dimension, converted to pixels.
        ImageCache.getInstance().setImage(ivPhoto, attach.photo.src_big, (int)context.getResources().getDimension(R.dimen.message_content_width), false, -1, true);

        view.setOnClickListener(clickListener);
        // Tagging the view with the attachment lets the shared click listener tell which item was
        // tapped; the video and doc views do the same, and the geo view is tagged with its VKGeo.
        view.setTag(attach);
        return view;
    }

    private View getVideoView(VKAttachment attach, Context context, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.attach_video, null);

        ImageView ivPreview = (ImageView) view.findViewById(R.id.iv_video_preview);
        ImageCache.getInstance().setImage(ivPreview, attach.video.image_big, (int)context.getResources().getDimension(R.dimen.message_content_width));

        TextView tvLength = (TextView) view.findViewById(R.id.tv_video_length);
        tvLength.setTypeface(VKApplication.myriadPro_Bold);
        tvLength.setText(Helper.secondsToString(attach.video.duration));
        view.setTag(attach);
        view.setOnClickListener(clickListener);
        return view;
    }

    private View getGeoView(VKGeo geo, Context context, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.attach_geo, null);
        ImageView ivMap = (ImageView) view.findViewById(R.id.iv_geo_map);
        // The map image comes from the URL built by Helper.getGoogleMapsLink and is scaled to the
        // message content width.
        ImageCache.getInstance().setImage(ivMap, Helper.getGoogleMapsLink(geo), (int)context.getResources().getDimension(R.dimen.message_content_width));
        view.setTag(geo);
        view.setOnClickListener(clickListener);
        return view;
    }

    private View getDocView(VKAttachment attach, Context context, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.attach_doc, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_doc_title);
        tvTitle.setText(attach.doc.title);
        tvTitle.setTypeface(VKApplication.helvetica);
        view.setTag(attach);
        view.setOnClickListener(clickListener);
        return view;
    }
}
