/*
 * Displays one garage photo loaded from a URL passed in the intent extras, with a progress bar
 * shown until the image arrives. onCreate looks up the views first, then starts the load with a
 * callback that fades the image in and the progress bar out, hiding the bar once its fade ends.
 * Without extras the activity closes at once.
 */
package com.belnenor.pangousa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class GaragePhotoActivity extends SherlockFragmentActivity {

	private ImageView imageViewPhoto;
	private String photoURL;
	private ProgressBar progressBar;
	private UrlImageViewCallback imgLoaderCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_garage_photo);

		// Must run before showProgressBar and the image load, which use the views it looks up.
		initUI();

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getExtras() != null) {
				photoURL = intent.getExtras().getString(GarageDetailsActivity.GARAGE_PHOTO_BUNDLE_KEY);
				showProgressBar();

				imgLoaderCallback = new UrlImageViewCallback() {

					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
						// Clearing the listener stops one left over from an earlier animation on
						// this view from firing.
						ViewPropertyAnimator.animate(imageView).alpha(1f).setDuration(800).setListener(null);
						// Both fades take 800 ms; the bar is set to GONE only after its fade
						// completes, so it does not disappear abruptly.
						ViewPropertyAnimator.animate(progressBar).alpha(0f).setDuration(800).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								removeProgressBar();
							}
						});
					}
				};

				UrlImageViewHelper.setUrlDrawable(imageViewPhoto, photoURL, imgLoaderCallback);
			} else {
				// There is no photo URL to show, so the screen closes.
				finish();
			}
		} else {
			finish();
		}
	}

	private void initUI() {
		imageViewPhoto = (ImageView) findViewById(R.id.ImageView_garage_photo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar_garage_photo_activity);
	}

	private void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void removeProgressBar() {
		progressBar.setVisibility(View.GONE);
	}
}
