/*
 * Binds message data to chat row views: it loads avatars with Glide, shows message text with
 * stickers and web links, formats timestamps as clock times or relative ages, and styles the
 * creator label by role. It also holds small view and context helpers used across the package,
 * such as typed view lookup, finding the Activity that owns a view, hiding the soft keyboard and
 * reading display metrics. The static initializer runs Utils.configGlide when the class is first
 * used, before any avatar load.
 */
package io.privobex.android.sdk.messaging.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.User;
import io.privobex.android.sdk.messaging.ui.sticker.StickerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewUtils {
    /**
     * Formats times on a 24-hour clock, such as 14:05, in the default locale read when the class
     * loads.
     */
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("HH:mm", Locale.getDefault());

    static {
        Utils.configGlide();
    }

    static void loadAvatar(ImageView imageView,
                           Message message,
                           Drawable drawable,
                           boolean shouldLoadAvatar) {
        if (imageView == null) {
            return;
        }

        // When no avatar is wanted, GONE hides the view so it takes no space in the row.
        if (shouldLoadAvatar) {
            imageView.setVisibility(View.VISIBLE);

            final RequestBuilder<Drawable> builder = Glide.with(imageView.getContext()).asDrawable();
            final User user = message.getCreator();
            // The URL is null when the message has no creator, and in that case the empty branch
            // below runs.
            final String imageUrl = user != null ? user.getAvatar() : null;
            // With no avatar URL, the view's earlier load, pending or done, is cleared, and the
            // fallback drawable, if given, is shown.
            if (TextUtils.isEmpty(imageUrl)) {
                Glide.with(imageView.getContext()).clear(imageView);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            } else {
                builder.load(Utils.getGlideUrl(imageUrl));
                if (drawable != null) {
                    // One drawable serves both as the placeholder while the image loads and as the
                    // image shown if the load fails.
                    builder.apply(RequestOptions.placeholderOf(drawable).error(drawable));
                }
                builder.into(imageView);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    static void renderStickers(TextView textView, Message message) {
        if (textView == null) {
            return;
        }

        // Auto-linking is limited to web URLs. StickerManager then sets the message text on the
        // view.
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        StickerManager.getInstance(textView.getContext()).setMessageText(message, textView);
    }

    static void setTimestamp(TextView textView, Message message, boolean showRelativeTimestamp) {
        if (textView == null) {
            return;
        }

        // The created date is used as milliseconds since the epoch, because that is what
        // Date(long) takes.
        Date messageCreatedDate = new Date(message.getCreatedDate());
        String timestamp = showRelativeTimestamp ?
                formatRelativeTime(messageCreatedDate, textView.getResources()) :
                TIME_FORMAT.format(messageCreatedDate);
        textView.setText(timestamp);
    }

    static void setCreatorLabel(TextView textView, Message message, @ColorInt int color) {
        if (textView == null) {
            return;
        }

        // The defaults are no icon, the caller's color and a null name. A message without a
        // creator keeps all three.
        int drawableResId = 0;
        int textColor = color;
        String creatorName = null;

        User creator = message.getCreator();
        if (creator != null) {
            // A guest's label is the name, a space, and then the guest_postfix string.
            creatorName = creator.isGuest() ?
                    String.format("%s %s", creator.getName(),
                            textView.getResources().getString(R.string.guest_postfix)) :
                    creator.getName();
            // MASTER gets the host icon and the anchor color, and the three manager and moderator
            // roles get the moderator icon and color. Any other role keeps the defaults.
            switch (creator.getRole()) {
                case MASTER:
                    drawableResId = R.drawable.ic_host_chatroom;
                    textColor = ContextCompat.getColor(
                            textView.getContext(), R.color.color_anchor);
                    break;
                case GLOBAL_MANAGER:
                case LOCAL_MANAGER:
                case MODERATOR:
                    drawableResId = R.drawable.ic_moderator_chatroom;
                    textColor = ContextCompat.getColor(
                            textView.getContext(), R.color.color_moderator);
                    break;
            }
        }
        textView.setText(creatorName);
        // The label is made visible even when the name is null.
        textView.setVisibility(View.VISIBLE);

        Drawable leftDrawable = drawableResId != 0 ?
                getDrawableCompat(textView.getContext(), drawableResId) :
                null;
        // The icon is placed on the start side, so it is on the left in left-to-right layouts.
        // Passing null clears an icon left on a recycled view.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                textView, leftDrawable, null, null, null);
        textView.setCompoundDrawablePadding(textView.getResources().getDimensionPixelSize(R.dimen.supervisor_icon_padding));
        textView.setTextColor(textColor);
    }

    /**
     * Picks the largest unit that the age strictly exceeds, and uses integer division, which
     * rounds down. For example, 3 days and 5 hours is not more than a week but is more than a day,
     * so the result is 3 followed by the days_ago string. Exactly one hour is not more than an
     * hour, so it becomes 60 minutes. Dates in the future give just_now.
     */
    private static String formatRelativeTime(Date date, Resources res) {
        Date now = new Date();
        long diff = now.getTime() - date.getTime();
        if (diff < 0) {
            return res.getString(R.string.just_now);
        } else {
            // Months count as 30 days and years as 360 days, giving 31,104,000,000 ms.
            long year = DateUtils.DAY_IN_MILLIS * 30 * 12;
            // For example, an age of 400 days exceeds the 360-day year, and 400 / 360 = 1, so
            // year_ago is used.
            if (diff > year) {
                long years = diff / year;
                return years + " " +
                        (years > 1 ?
                                res.getString(R.string.years_ago) :
                                res.getString(R.string.year_ago));
            }

            long month = DateUtils.DAY_IN_MILLIS * 30;
            if (diff > month) {
                long months = diff / month;
                return months + " " +
                        (months > 1 ?
                                res.getString(R.string.months_ago) :
                                res.getString(R.string.month_ago));
            }

            long week = DateUtils.WEEK_IN_MILLIS;
            if (diff > week) {
                long weeks = diff / week;
                return weeks + " " +
                        (weeks > 1 ?
                                res.getString(R.string.weeks_ago) :
                                res.getString(R.string.week_ago));
            }

            long day = DateUtils.DAY_IN_MILLIS;
            if (diff > day) {
                long days = diff / day;
                return days + " " +
                        (days > 1 ?
                                res.getString(R.string.days_ago) :
                                res.getString(R.string.day_ago));
            }

            long hour = DateUtils.HOUR_IN_MILLIS;
            if (diff > hour) {
                long hours = diff / hour;
                return hours + " " +
                        (hours > 1 ?
                                res.getString(R.string.hours_ago) :
                                res.getString(R.string.hour_ago));
            }

            long minute = DateUtils.MINUTE_IN_MILLIS;
            if (diff > minute) {
                long mins = diff / minute;
                return mins + " " +
                        (mins > 1 ?
                                res.getString(R.string.mins_ago) :
                                res.getString(R.string.min_ago));
            }

            // An age of one minute or less is reached here and shows just_now.
            return res.getString(R.string.just_now);
        }
    }

    /**
     * Tries to load the resource as a vector first. If that throws Resources.NotFoundException, it
     * falls back to ContextCompat.getDrawable.
     */
    public static Drawable getDrawableCompat(@NonNull Context context, @DrawableRes int resId) {
        try {
            return VectorDrawableCompat.create(context.getResources(), resId, null);
        } catch (Resources.NotFoundException e) {
            return ContextCompat.getDrawable(context, resId);
        }
    }

    /**
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
     * caller assigns the result.
     */
    public static <E extends View> E findView(View view, int id) {
        return (E) view.findViewById(id);
    }

    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Follows the chain of base contexts until it finds an Activity. It returns null when the
        // chain ends at a context that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    static void hideSoftKeyboard(Context context, IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(
                windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Each call fills a new DisplayMetrics for the default display.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        return metrics;
    }
}
