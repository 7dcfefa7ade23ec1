/*
 * Base for displayable items that load a circular thumbnail for their url through the global image
 * cache, falling back to a randomly chosen placeholder when the url is empty or the cache returns
 * null. Saved state lives in the saved-at timestamp kept by subclasses: setSaved writes the
 * current time or 0, and isSaved tests for non-zero. The WithRefresh setters change state first
 * and then call the subclass's refreshView so the view shows the new state.
 */
package com.priberio.mirage.data;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dravano.application.FacebookTransparency;
import com.dravano.application.GlobalContext;
import com.dravano.application.ShapeType;
import com.priberio.mirage.R;
import com.priberio.mirage.animation.RenderAnimationCodes;

import java.util.Random;

public abstract class ThumbnailItem extends IdentifiedItem implements Media
{
	private final int[] placeholderIds = { R.drawable.ball_brown, R.drawable.ball_blue,
		R.drawable.circular_black_background };
	/**
	 * -1 means no placeholder has been chosen yet; once set, the item keeps the same drawable on
	 * every later load.
	 */
	private int placeholderIndex = -1;
	private static Random random;

	private int imageSize = RenderAnimationCodes.DEFAULT;

	public final int getImageSize()
	{
		return imageSize;
	}

	public final void setImageSize(final int size)
	{
		this.imageSize = size;
	}

	@Override
	public void refreshImage(final ImageView view)
	{
		loadImageInto(view);
	}
	
	@Override
	public void loadImageInto(final ImageView view) {
		// Clears the view first so a bitmap shown earlier does not remain while this item's image
		// is resolved.
		view.setImageBitmap(null);
		String url = getUrl();
		if (TextUtils.isEmpty(url)) {
			view.setImageDrawable(getPlaceholder());
		} else {
			// A null result from loadImage is treated as no image available, so the placeholder is
			// shown instead.
			if (GlobalContext.getImageCache().loadImage(view, url, FacebookTransparency.DEFAULT, ShapeType.CIRCLE) == null) {
				view.setImageDrawable(getPlaceholder());
			}
		}
	}

	// Picks one of the placeholder drawables at random, once per item
	private Drawable getPlaceholder()
	{
		if (placeholderIndex == -1) {
			if (random == null) {
				random = new Random();
			}
			// nextInt(3) yields 0, 1 or 2, one index per entry in placeholderIds; the bound has to
			// change with the array.
			placeholderIndex = random.nextInt(3);
		}

		return GlobalContext.getInstance().getResources()
				.getDrawable(placeholderIds[placeholderIndex]);
	}

	/**
	 * Set and read only through setLoaded and isLoaded.
	 */
	private boolean loaded;

	/**
	 * The repository calls this when it moves an item to the front (added from the contacts list,
	 * a recipient): the item is stored as saved now, as setSavedWithRefresh does.
	 */
	public final void setDirty(boolean dirty)
	{
		setSavedWithRefresh(dirty);
	}

	@Override
	public final boolean isLoaded()
	{
		return loaded;
	}

	@Override
	public final void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	@Override
	public final boolean isSaved()
	{
		// A saved-at of 0 means not saved, so any non-zero timestamp counts as saved.
		return (getSavedAt() != 0);
	}

	@Override
	public void setSaved(final boolean saved) 
	{
		// Saving stamps the current time; unsaving writes 0, which isSaved reads as false.
		setSavedAt(saved ? System.currentTimeMillis() : 0L);
	}

	public final void setPinnedWithRefresh(final boolean pinned)
	{
		setPinned(pinned);
		refreshView();
	}

	@Override
	public final void setSavedWithRefresh(final boolean saved)
	{
		setSaved(saved);
		refreshView();
	}

	protected abstract void refreshView();
}
