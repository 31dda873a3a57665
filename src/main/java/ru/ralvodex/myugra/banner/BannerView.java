/*
 * Shows one rotating banner with a title and subtitle, starting from a placeholder image. Calling
 * setCategoryId with a non-null id starts a BannerLoader. When the load finishes, the loader is
 * destroyed, the list is stored and a Timer starts. Each timer tick moves cyclically to the next
 * index and asks the image manager for that banner's bitmap. The bitmap reaches fillBanner either
 * at once or later through onFinishLoad, which this view receives because it registers as a
 * listener in init. The owner must call destroyView to unregister and to stop the timer.
 */
package ru.ralvodex.myugra.banner;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.entities.Banner;
import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

public class BannerView extends RelativeLayout implements IImageManager.OnLoadListener {

	/**
	 * Index of the banner being fetched next. Starts at size-1 so that the first tick wraps it to
	 * 0.
	 */
	private int mPositionNextBanner;
	/**
	 * Index of the banner shown on screen. It changes only when a bitmap is actually displayed,
	 * and onClick reads it.
	 */
	private int mCurrentPositionBanner;
	private String mCategoryId;
	private TypeBanner mTypeBanner;
	private List<Banner> mBannerList;
	private RelativeLayout mParent;
	private Activity mActivity;
	private ImageView mImageView;
	private TextView mCategoryTextView;
	private TextView mSubCategoryTextView;
	/**
	 * Rotation period in milliseconds.
	 */
	private int mIntervalRataitonBanner;
	private Timer mTimer;
	private IImageManager mImageManager;
	/**
	 * True until the first real banner is shown. onClick ignores clicks while it is true.
	 */
	private boolean isPlaceHolder;

	/**
	 * Id of the banner loader in the activity's LoaderManager.
	 */
	private static final int CATALOG_LOADER = 10;
	
	public static enum TypeBanner
	{
		CATEGORY,
		SUBCATEGORY,
		CITY
	};

	public BannerView(Activity activity) {
		super(activity);
		mActivity = activity;
		init();
	}
	
	public void setCategoryId(String categoryId, TypeBanner typeBanner) {
		mTypeBanner = typeBanner;
		mCategoryId = categoryId;
		// A null id starts no load, so the placeholder stays.
		if (mCategoryId != null) {
			startLoadData();
		}
	}

	private void init() {
		LayoutInflater.from(mActivity).inflate(R.layout.banner, this);
		mParent = (RelativeLayout) findViewById(R.id.banner_mainView);
		mImageView = (ImageView) findViewById(R.id.banner_img);
		mCategoryTextView = (TextView) findViewById(R.id.banner_categoryText);
		mSubCategoryTextView = (TextView) findViewById(R.id.banner_subcategoryText);
		IManagerFactory managerFactory = (IManagerFactory) mActivity.getApplication();
		mImageManager = managerFactory.getImageManager();
		mImageManager.registerOnLoadListener(this);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The preference holds seconds, default 5, and is converted to milliseconds: 5 becomes
		// 5000.
		mIntervalRataitonBanner = pref.getInt(GlobalSetting.INTERVAL_ROTATSYY_BANNEROV, 5) * 1000;
		fillPlaceHolder();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void startLoadData() {
		// initLoader calls onCreateLoader only when no loader with this id exists; otherwise it
		// reuses the existing one.
		mActivity.getLoaderManager().initLoader(CATALOG_LOADER, null, new LoaderListBannerCallback());
	}
	
	private void fillPlaceHolder() {
		isPlaceHolder = true;
		Bitmap bitmapFromDrawable = mImageManager.loadImageBitmapFromDrawable(R.drawable.banner_placeholder_mamont);
		DisplayMetrics dm = AppUtils.getDeviceDisplayMetrics(mActivity);
		int deviceWidth = dm.widthPixels;
		// The placeholder is scaled to the full device width, because the ImageView may not be
		// measured yet.
		mImageView.setImageBitmap(getResizedBanner(bitmapFromDrawable, deviceWidth));
		Debug.logMessage(this, "PlaceHolder filled.");
	}

	private void onBannersLoadReady() {
		if (mBannerList != null && mBannerList.size() != 0) {
			mCurrentPositionBanner = 0;
			// Set to the last index because the timer task increments before it reads, so the
			// first tick shows banner 0.
			mPositionNextBanner = mBannerList.size() - 1;
			mTimer = new Timer();
			// Several banners rotate at the fixed interval, starting immediately. A single banner
			// is fetched once with no delay.
			if (mBannerList.size() > 1) {
				mTimer.schedule(new ChangeBannerTimerTask(), 0, mIntervalRataitonBanner);
			} else {
				mTimer.schedule(new ChangeBannerTimerTask(), 0);
			}
		}
	}

	private class LoaderListBannerCallback implements LoaderManager.LoaderCallbacks<OperationResult<List<Banner>>> {

		@Override
		public Loader<OperationResult<List<Banner>>> onCreateLoader(int id, Bundle args) {
			return new BannerLoader(mActivity, mCategoryId, mTypeBanner);
		}

		@Override
		public void onLoadFinished(Loader<OperationResult<List<Banner>>> loader,
				OperationResult<List<Banner>> data) {
			// Destroying the loader lets a later setCategoryId create a new loader with the new id
			// and type instead of reusing this one.
			mActivity.getLoaderManager().destroyLoader(CATALOG_LOADER);
			// When resultObject is null or empty, no timer starts and the placeholder remains.
			mBannerList = data.resultObject;
			onBannersLoadReady();
		}

		@Override
		public void onLoaderReset(Loader<OperationResult<List<Banner>>> arg0) {
		}

	}

	private class ChangeBannerTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread. With 3 banners the index goes 2, then 3, which wraps to 0.
			mPositionNextBanner++;
			if (mBannerList.size() <= mPositionNextBanner)
				mPositionNextBanner = 0;
			Banner banner = mBannerList.get(mPositionNextBanner);
			// May return null when the image is not cached yet. The bitmap then arrives later
			// through onFinishLoad.
			final Bitmap bitmap = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(banner
					.getImg());
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillBanner(bitmap);
				}
			});
		}
	}

	/**
	 * Opens the card screen when the banner has a card id, otherwise opens its web link through a
	 * chooser.
	 */
	public void onClick() {
		if (!isPlaceHolder) {
			Banner banner = mBannerList.get(mCurrentPositionBanner);
			String url = banner.getWebLink();
			String cardId = banner.getCardId();
			// Both the literal text "null" and an empty string count as no card.
			if (cardId.equals("null") || cardId.equals("")) {
			    if (!url.equals("")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
                                Intent choose = Intent.createChooser(i, "Открыть в");
                                // The chooser starts only if some activity can handle the VIEW
                                // intent, which avoids ActivityNotFoundException.
                                if (i.resolveActivity(mActivity.getPackageManager()) != null) {
                                    mActivity.startActivity(choose);
                                }
			    }
			} else {
			    Intent intent = new Intent(mActivity, CardScreenActivity.class);
			    intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", cardId);
			    mActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Must be called when the view is discarded; otherwise the image-manager registration and the
	 * timer thread outlive it.
	 */
	public void destroyView() {
		mImageManager.unregisterOnLoadListener(this);
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
		// Only show the image if it belongs to the banner that is due next
		if (mBannerList != null && mBannerList.size() > mPositionNextBanner) {
			// Compares the delivered descriptor with the next banner's image using equals.
			if (descriptor.equals(mBannerList.get(mPositionNextBanner).getImg())) {
				fillBanner(bitmap);
			}
		}
	}

	private void fillBanner(final Bitmap bitmap) {
		if (bitmap != null) {
			// Posting to the view's queue runs the update on the UI thread.
			mParent.post(new Runnable() {
				@Override
				public void run() {
					// The current position moves only when a bitmap is really shown, so a click
					// targets the visible banner.
					mCurrentPositionBanner = mPositionNextBanner;
					if (isPlaceHolder) {
						isPlaceHolder = false;
					}
					mImageView.setImageBitmap(getResizedBanner(bitmap, mImageView.getWidth()));
					mCategoryTextView.setText(mBannerList.get(mCurrentPositionBanner)
							.getTitle());
					mSubCategoryTextView.setText(mBannerList.get(mCurrentPositionBanner)
							.getSubTitle());
				}
			});
		}
	}

	/**
	 * Falls back to the unscaled bitmap on any exception. For example, width 0 before layout makes
	 * createScaledBitmap throw IllegalArgumentException.
	 */
	private Bitmap getResizedBanner(final Bitmap bitmap, int wIdth) {
		Bitmap result = null;
		try {
			Debug.logMessage(this, "(Before) Width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
			result = BannerUtil.scaleToFitHeight(bitmap, wIdth);
			Debug.logMessage(this, "(After) Width = " + result.getWidth() + ", height = " + result.getHeight());
		} catch (Exception e) {
			result = bitmap;
			e.printStackTrace();
		}
		return result;
	}

}
