/*
 * Binds a comment-thread header for a feed item: the avatar, the title, the caption and a stats
 * line. The stats line holds the date, the like, reflip and comment counts and, for twitter items,
 * clickable retweet and like actions. bind takes the counts from the item's commentary and also
 * sets the section, the liked flag and the badge; bindCommentary takes the counts from a
 * CommentaryResult.Item and leaves those three as they were. refreshCounts rebuilds the stats from
 * the stored item, so bind or bindCommentary must run first. Tapping like flips the local flag and
 * notifies the LikeListener given to the constructor.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionTextUtils;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.LayoutUtils;
import flipboard.util.DateFormatter;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;
import flipboard.util.TextFormatter;

public class CommentHeaderHolder extends RecyclerView.ViewHolder {
	@BindView(R.id.avatar) FLMediaView avatarView;
	@BindView(R.id.title) TextView title;
	@BindView(R.id.caption) TextView caption;
	@BindView(R.id.social_stats) FLTextView socialStats;
	@BindView(R.id.badge) AttributionBadgeView badgeView;
	@BindString(R.string.separator) String separator;
	@BindString(R.string.like_button) String likeButtonString;
	@BindString(R.string.liked_button) String likedButtonString;
	@BindString(R.string.retweet_button) String retweetButtonString;
	private FeedItem item;
	private FlipboardActivity activity;
	private Section section;
	private boolean liked;
	private LikeListener listener;

	public CommentHeaderHolder(LikeListener likeListener, View itemView) {
		super(itemView);
		this.listener = likeListener;
		ButterKnife.bind(this, itemView);
		// The view's context must resolve to a FlipboardActivity; images, resources and the
		// listener callback all use it.
		activity = (FlipboardActivity) LayoutUtils.findActivity(itemView.getContext());
	}

	public final void bind(Section section, FeedItem item) {
		this.section = section;
		this.item = item;
		liked = item.isLiked();
		loadAvatar(item);
		bindTitle(item);
		bindCaption(item);
		bindSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
		if ("twitter".equals(item.getService())) {
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	public final void bindCommentary(CommentaryResult.Item item) {
		this.item = item.item;
		loadAvatar(this.item);
		bindTitle(this.item);
		bindCaption(this.item);
		bindSocialStats(this.item, item.likeCount, item.shareCount, item.commentCount);
	}

	private void loadAvatar(FeedItem source) {
		final Drawable defaultImage = SectionTextUtils.createAvatarPlaceholder(activity, source.getAuthorDisplayName(), 40);
		// If there is no author image or no URL, only the name-based placeholder is shown;
		// otherwise the placeholder is shown until the circular avatar loads.
		if (source.getAuthorImage() == null || source.getAuthorImage().getSmallestAvailableUrl() == null) {
			avatarView.setDrawable(defaultImage);
		} else {
			ImageLoader.with(activity)
					.load(source.getAuthorImage().getSmallestAvailableUrl())
					.circleCrop()
					.placeholder(defaultImage)
					.into(avatarView);
		}
	}

	private void bindTitle(FeedItem feedItem) {
		title.setText(SectionTextUtils.formatTitle(activity, feedItem));
		// LinkMovementMethod lets the clickable spans in the formatted title respond to taps.
		title.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void bindCaption(FeedItem feedItem) {
		if (feedItem == null || TextUtils.isEmpty(feedItem.getText())) {
			caption.setVisibility(View.GONE);
			return;
		}

		caption.setVisibility(View.VISIBLE);
		caption.setText(TextFormatter.format(feedItem.getText(), feedItem.getSectionLinks(), null, null, "socialCard"));
	}

	final void bindSocialStats(final FeedItem feedItem, final int likes, final int reflips, final int comments) {
		// With a null item the stats line is hidden.
		if (feedItem == null) {
			socialStats.setVisibility(View.GONE);
		} else {
			socialStats.setVisibility(View.VISIBLE);
			SpannableStringBuilder buf = new SpannableStringBuilder();
			// The creation time is in seconds and is turned into milliseconds: 1000 becomes
			// 1000000. A value of zero or less leaves out the date.
			if (feedItem.getDateCreated() > 0L) {
				buf.append(DateFormatter.formatDate(itemView.getContext(), feedItem.getDateCreated() * 1000L, true));
			}

			// Each part after another adds a leading separator, and zero counts are left out.
			if (likes > 0) {
				// For example, with no date and no likes, the reflip text starts the line with no
				// separator and the comment text after it gets one.
				if (buf.length() > 0) buf.append(separator);
				buf.append(SectionTextUtils.formatCount(activity.getResources(),
						likes,
						R.string.liked_this_inline_n_person_format,
						R.string.liked_this_inline_n_people_format));
			}

			if (reflips > 0) {
				if (buf.length() > 0) buf.append(separator);
				buf.append(SectionTextUtils.formatCount(activity.getResources(),
						reflips,
						R.string.reflip_single_inline_format,
						R.string.reflips_multiple_inline_format));
			}

			if (comments > 0) {
				if (buf.length() > 0) buf.append(separator);
				buf.append(SectionTextUtils.formatCount(activity.getResources(),
						comments,
						R.string.comment_single_inline_format,
						R.string.comments_multiple_inline_format));
			}

			// Actions
			if ("twitter".equals(feedItem.getService())) {
				if (buf.length() > 0) buf.append(separator);

				// Each action span covers its whole label; updateDrawState removes the underline
				// and draws the link in black.
				SpannableString retweetText = new SpannableString(retweetButtonString);
				retweetText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						SocialActions.retweet((FlipboardActivity) widget.getContext(), section, feedItem, "social_card");
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(false);
						ds.linkColor = Color.BLACK;
					}
				}, 0, retweetText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				buf.append(retweetText);
				// The retweet label is always appended just before this, so the like action always
				// gets a separator.
				buf.append(separator);

				// The label comes from the item's own liked state, not from the liked field that
				// taps toggle.
				SpannableString likeText = new SpannableString(feedItem.isLiked() ? likedButtonString : likeButtonString);
				likeText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// Only the local flag changes here; the listener carries out the like
						// action.
						liked = !liked;
						listener.onLikeToggled(activity);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(false);
						ds.linkColor = Color.BLACK;
					}
				}, 0, likeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				buf.append(likeText);
			}
			// Replaces the earlier text, so each call rebuilds the spans around the current
			// feedItem.
			socialStats.setText(buf);
		}
	}

	public final void refreshCounts() {
		// The counts are read from item.getCommentary() when the posted task runs, not when it is
		// posted. item must be set, since it is dereferenced before bindSocialStats checks for
		// null.
		FlipboardManager.getInstance().post(new Runnable() {
			@Override
			public void run() {
				bindSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
			}
		});
	}

	public interface LikeListener {
		void onLikeToggled(FlipboardActivity flipboardActivity);
	}
}
