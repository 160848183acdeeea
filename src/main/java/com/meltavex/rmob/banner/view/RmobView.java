/*
 * Hosts one banner ad and waits for the first measure pass, when the width is known, to build its
 * content. loadAd always stores the latest model in adData. onMeasure calls initBannerView once;
 * it creates an RmobWebView of the measured width and the constructor height, gives it the current
 * listener, replays any stored model and adds a hidden close button. Clicking the close button
 * notifies the listener, reports the close through RmobServiceProvider for mPositionId and the
 * current ad id, and clears adData. Detaching from the window is forwarded to the banner service
 * when there is one.
 */
package com.meltavex.rmob.banner.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltavex.rmob.banner.service.AderBannerService;
import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.meltavex.rmob.base.utils.RmobSecureKits;
import com.meltavex.rmob.base.webview.RmobActionListener;

public class RmobView extends RelativeLayout {

	private int parentWidth;
	/**
	 * Latest model passed to loadAd; initBannerView reads it to replay the ad, the close button
	 * reads its ad id, and a close sets it to null.
	 */
	private BaseAdModel adData = null;
	private RmobWebView mRmobAdView;
	private RmobActionListener mListener;
	private AderBannerService mBannerService;
	private int mHeight;
	/**
	 * Set to false on the first onMeasure so initBannerView runs at most once per instance.
	 */
	private boolean isFirstLoad = true;
	private Context mContext;
	private ImageView mCloseView;
	/**
	 * Base64-encoded image for the close button, turned into a Bitmap by
	 * RmobSecureKits.Base64.getBitmap in addCloseButton.
	 */
	private final String CLOSE_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNDExNEFFNDVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNDExNEFFNTVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjg5REU1NEZGNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjg5REU1NTAwNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+TCUrigAAAlVJREFUeNq8Vs9rGkEUHkNWC8lqQcFTA2l6MSQpIh4UmnsO+Y/Egwc9Jpeemx5K8wcEcvIkqKAgEsFTfhA8RFAa12ijK0zfJzOyHXfjJib54LG7M2++b+fNm3njYUuCc+7Kz+OSD37rwjTRZpI9wLgLtUVCXrINsnAmk9mNx+NbgUDAj45er2dUKpXLdDp9QZ9tslvSG78kKp/IvlWr1R/j8djgDkAf+ZzAV4yZhlM1O6yQbefz+aPBYNDiLgFfjMFYcCwSQih3CoXCd/5CYCw4wPWU0Ab91TFfEuAAl5PQB7L94XB4t6wQcSA59sFpJ/SlXq//Ugc1Gg1eLBb5aDSaI0Qb+uCjAlzglEIrlrUJRyKRQzWWhmGwTqfDiJBRhs3a8Y429FGqz62B4Ap7CDLDAD2bze5pmqarA2KxGNN1nfX7/ZmYFEEb+uCjAlzgBDe+V0X7WjQa3bTdsV4vSyaTM2I8ASmSSCSYz+ez3SfE+RncCIyckfaR4Hg8CDE5MymCNicRQHBq1tC9OaSQeU9wclLXRF0zJwhO0yo0qNVq125EEC5rGNFHaW4rRJxX4Lae3ngmifRczbxSqTRNYSmC9VJ/IBgMTvusME2zT74H9FrEvpIzwtZtN5vNM/Wv/H4/C4VC/4nIBEHGoY9Kx9xsBFfbrlbJI6j9FkeQNeseyW4oVL+XzbByuXwKLhJ4fKrivkuZeLfCZ1fKT1yU8p+LSrnry0kul/uKswuXk8lkYna73T9UHlqpVMrV5eQ51y1dHJCa2A4g/Yvz9TWuW692gfwnwACza6PR6cXULgAAAABJRU5ErkJggg=="; // baseToBitMap
	private String mPositionId;
	
	public RmobView(Context context, AttributeSet attrs) { 
		   super(context, attrs);
		  this.setBackgroundColor(Color.TRANSPARENT);             
	}
	
    /**
     * mContext is set only here; with the attrs constructor it stays null, so initBannerView
     * builds no web view or close button.
     */
    public RmobView(Context context, int height, AderBannerService bannerService, String positionId) {
		super(context);
		mContext = context;
		this.mBannerService =bannerService;
		this.mHeight = height;
		this.mPositionId = positionId;
		this.setBackgroundColor(Color.TRANSPARENT); 
	}
	
	/**
	 * initBannerView copies this listener into the web view, so it should be set before the first
	 * measure; a later call changes only the close-button callback target.
	 */
	public void setListener(RmobActionListener listener ) 
	{
		 mListener = listener;
	}

    @Override
    public void removeAllViews() {
        if(mRmobAdView != null) {
            mRmobAdView.removeAllViews();
            mRmobAdView = null;
        }
        super.removeAllViews();
    }

    /**
     * Before the first measure mRmobAdView is null, so the model is only stored here and shown
     * later by initBannerView.
     */
    public void loadAd(BaseAdModel adDataModel) 
	{
		adData = adDataModel;
        if(mRmobAdView != null){
            mRmobAdView.loadUrl(adDataModel);
        }
	}
	
	private void  initBannerView(int width,int height)
	{
		RmobLogUtils.d("width:"+width);
		 if(mContext!=null)
		 {
			mRmobAdView = new RmobWebView(mContext,width,height);
			mRmobAdView.setListener(mListener);
			this.addView(mRmobAdView);
			// An ad that arrived before this first measure was only stored; it is shown now.
			if(adData != null) {
				mRmobAdView.loadUrl(adData);
			}
			addCloseButton();
		 }
	 }
	
	private void addCloseButton()
	{
		 mCloseView = new ImageView(mContext);
		 mCloseView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// The listener is told first, then the close is reported with an adId that is read
				// before adData is cleared below.
				mListener.onAdViewClose();
				String adId = adData.adId;
				
                RmobServiceProvider.reportAdClose(mContext,mPositionId,adId, false, new RmobResponse(){

					@Override
					public void onReceive(Object response) 
					{
						if(response instanceof JsonObject) 
						{
							int closeReportResult = ((JsonObject)response).getInt("result");
							// A result of 0 is only logged; any other result or a non-JsonObject
							// response is ignored.
							if(closeReportResult == 0) {
								RmobLogUtils.d("close report success");
							}
						}
					}
                });
                adData = null;
			}});
		 mCloseView.setImageBitmap(RmobSecureKits.Base64.getBitmap(CLOSE_IMAGE));
		 mCloseView.setScaleType(ImageView.ScaleType.FIT_XY);
		 // A 20 dp square button, 10 dp in from the right edge and centred vertically, added GONE
		 // until showCloseButton runs.
		 int closeButtonSize = Methods.dp2px(mContext,20);
		 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonSize,closeButtonSize);
		 params.rightMargin = Methods.dp2px(mContext,10);
		 params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		 this.addView(mCloseView,params);
		 mCloseView.setVisibility(View.GONE);
	}
	
	public void showCloseButton()
	{
		// Shows the button only while it is GONE and RmobSdkInfo.SDK4MONGO is false; otherwise
		// visibility is left as it is.
		if(mCloseView.getVisibility() == View.GONE)
		{
			if(!RmobSdkInfo.SDK4MONGO)
				mCloseView.setVisibility(View.VISIBLE);
		}
	}
	
	public void dismissCloseButton()
	{
		mCloseView.setVisibility(View.GONE);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   // Size part of the width spec; on the first pass this becomes the web view's width.
	   parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	   if(isFirstLoad)
	   {
		   isFirstLoad = false;
		   initBannerView(parentWidth, mHeight);
	   }
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		// A view inflated through the attrs constructor has no banner service.
		if(mBannerService != null) {
			mBannerService.onDetachBannerAd();
		}
	}

}
