/*
 * Media route action provider that recolours the button's remote indicator with the app's primary
 * colour. Both the button getter and the creation hook pass the button through tintRemoteIndicator
 * before returning it, so the tint is applied whether the button is newly created or fetched.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteActionProviderEx extends MediaRouteActionProvider {
    public MediaRouteActionProviderEx(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public MediaRouteButton getMediaRouteButton() {
        MediaRouteButton mediaRouteButton = super.getMediaRouteButton();
        tintRemoteIndicator(mediaRouteButton);
        return mediaRouteButton;
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton mediaRouteButton = super.onCreateMediaRouteButton();
        tintRemoteIndicator(mediaRouteButton);
        return mediaRouteButton;
    }

    public final void tintRemoteIndicator(MediaRouteButton button) {
        if (button == null) {
            return;
        }

        // The indicator drawable is read from the MediaRouteButton styleable. The app's
        // MediaRouter theme is wrapped around the provider context, and its mediaRouteButtonStyle
        // attribute is used as the default style.
        final ContextThemeWrapper context
                = new ContextThemeWrapper(
                getContext(), com.naa.songs.icon.group.R.style.Theme_MediaRouter);
        final TypedArray a = context.obtainStyledAttributes(
                null, R.styleable.MediaRouteButton,
                com.naa.songs.icon.group.R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        a.recycle();
        DrawableCompat.setTint(drawable, getContext().getResources().getColor(com.naa.songs.icon.group.R.color.primary));
        // Copying the button's current drawable state keeps the new indicator's enabled and
        // pressed look in step with the button straight away.
        drawable.setState(button.getDrawableState());
        button.setRemoteIndicatorDrawable(drawable);
    }
}
