/*
 * Shows one feed ad as a LinearLayout, from either a caller-supplied FlashBean (showAd) or one
 * fetched through AdRequester (start), whose onSuccess and onError callbacks come back to this
 * view. renderAd notifies the listener, reports a show, then inflates one of four layouts chosen
 * by creativeType and binds text and Glide images. A tap on layout_main replaces macros in the
 * landing and download URLs, notifies the listener, then opens a video, resolves and launches an
 * app, or follows a deep link. Touch coordinates recorded in dispatchTouchEvent feed that
 * replacement. EventBus registration follows window attachment, so advert and video events reach
 * the reporter only while attached.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.e.AdResolver;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.f.ErrorFactory;
import com.calsator.libs.f.TimeFormatter;
import com.calsator.libs.f.StringUtils;
import com.calsator.libs.f.DeepLinkUtils;
import com.calsator.libs.f.Logger;
import com.calsator.libs.g.AdListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.MacroReplacer;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.service.MediaService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to its own child views for clicks and receives request results; flashBean, reportEvent
 * and listener are the state shared by the request, render, click and event paths.
 */
public class MediaAdView extends LinearLayout implements View.OnClickListener, AdRequestCallback {
    /**
     * Set by every constructor and used for inflation and for opening links and apps.
     */
    private Context context;


    private AdListener listener;
    private FlashBean flashBean;

    /**
     * renderAd calls reportShow on this without a null check, so it must exist before renderAd
     * runs; showAd and onSuccess both make sure of that.
     */
    private FlashReportEvent reportEvent;
    /**
     * Height measure mode from the latest onMeasure, read later by the big-picture scale runnable.
     */
    private int measureMode;
    /**
     * Remembers which bean the cached ldp and downUrl templates came from, so that repeated clicks
     * replace macros from the untouched templates rather than from URLs already replaced on an
     * earlier click.
     */
    private FlashBean macroBean;
    private String ldp;
    private String downUrl;


    public MediaAdView(Context context) {
        super(context);
        this.context = context;
    }

    public MediaAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachContext(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public MediaAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attachContext(context);
    }


    /**
     * A null bean only reports NO_DATA and renders nothing; otherwise the type is forced to 5 and
     * a reporter is created only if none exists yet, so an earlier reporter is reused.
     */
    public void showAd(FlashBean flashBean, AdListener listener) {
        this.listener = listener;
        this.flashBean = flashBean;
        if (this.flashBean == null) {
            notifyAdError(ErrorCode.NO_DATA);
            return;
        }
        // Type 5 is the value onAdvertEvent filters on.
        this.flashBean.advertType = 5;

        if (reportEvent == null) {
            reportEvent = new FlashReportEvent(this.flashBean.advertType);
        }
        renderAd();
        //获取宽高
        getUiWidthHeight();
    }

    /**
     * Requests with width and height 0 and always goes to the network.
     */
    public void start(String appId, String placementId, AdListener listener) {
        this.listener = listener;
        AdRequester.getInstance().loadMediaAd(appId, placementId, 0, 0, this);
    }

    /**
     * With isCacheFirst and an ad already held, the held bean is rendered again with no request
     * and no size capture; in every other case a new request is made.
     */
    public void start(String appId, String placementId, AdListener listener, boolean isCacheFirst, int width, int height) {
        this.listener = listener;
        if (isCacheFirst) {
            if (flashBean == null) {
                AdRequester.getInstance().loadMediaAd(appId, placementId, width, height, this);
            } else {
                renderAd();
            }
        } else {
            AdRequester.getInstance().loadMediaAd(appId, placementId, width, height, this);
        }
    }

    @Override
    public void onSuccess(int reqId, String jsonData) {
        // Only the first parsed bean is used, and each success gets a fresh reporter before
        // rendering.
        List<FlashBean> flashBeans = FlashBean.parseJson(jsonData);

        if (flashBeans != null && !flashBeans.isEmpty()) {
            flashBean = flashBeans.get(0);
            flashBean.advertType = 5;
            reportEvent = new FlashReportEvent(this.flashBean.advertType);
            renderAd();

            //获取宽高
            getUiWidthHeight();
        } else {
            // A null or empty parse result is treated as no data.
            notifyAdError(ErrorCode.NO_DATA);
        }
    }



    /**
     * Reached only from the last branch of handleClick, so the click is reported once here; a deep
     * link that cannot be opened is reported as a failure instead of being opened.
     */
    private void openAd() {
        if (this.flashBean != null && this.reportEvent != null) {
            this.reportEvent.reportClick(this.flashBean);
            if (DeepLinkUtils.canOpen(this.context, this.flashBean.deepLink)) {
                DeepLinkUtils.openDeepLink(this.context, this.flashBean, this.reportEvent, MediaService.class);

                if (!StringUtils.isEmpty(this.flashBean.deepLink)) {
                    this.reportEvent.reportDeepLinkSuccess(this.flashBean);
                }
            } else {
                this.reportEvent.reportDeepLinkFail(this.flashBean);
            }
        }
    }

    @Override
    public void onError(int reqId, int errorCode, String msg) {
        // Request failures are turned into an error object and passed to the listener.
        notifyAdError(ErrorFactory.create(errorCode, msg));
    }


    /**
     * Order matters: URLs are rewritten before the listener hears of the click, and each of the
     * three routes below reports the click once before opening anything.
     */
    private void handleClick() {
        if (this.flashBean == null || reportEvent == null) {
            return;
        }
        //===============宏替换start===============
        if (macroBean != flashBean) {
            macroBean = flashBean;
            ldp = flashBean.ldp;
            downUrl = flashBean.downUrl;
        }
        //落地页地址替换
        this.flashBean.ldp = MacroReplacer.replace(ldp, this.flashBean);

        //下载地址替换
        this.flashBean.downUrl = MacroReplacer.replace(downUrl, this.flashBean);
        //===============宏替换 end ===============

        //通知广告点击
        notifyAdClick();
        boolean isVideoClick = false;
        // The video route needs both creative type 8 and a non-empty video URL; type 8 without a
        // URL falls to the other routes.
        if (flashBean.creativeType == 8 && !StringUtils.isEmpty(flashBean.videoUrl)) {
            isVideoClick = true;
        }

        if (isVideoClick) {
            reportEvent.reportClick(this.flashBean);
            DeepLinkUtils.openVideo(this.context, this.flashBean, this.reportEvent);
        } else {
            if (AdResolver.needsResolve(flashBean)) {
                reportEvent.reportClick(this.flashBean);

                AdResolver.resolve(flashBean, new AdResolver.AdResolveCallback() {
                    @Override
                    public void onSuccess(String packageName, String cls, String data) {
                        // The returned bean replaces the held one; if it is a different object,
                        // the next click caches URL templates from it.
                        flashBean = AdResolver.applyResult(flashBean, packageName, cls, data);
                        DeepLinkUtils.launchApp(context, flashBean, reportEvent, MediaService.class);
                    }

                    // On failure nothing further happens after the click report.
                    @Override
                    public void onFail() {
                    }
                });
            } else {
                openAd();
            }
        }
    }

    private void handleClose() {
        notifyAdClose();
    }

    private void attachContext(Context context) {
        this.context = context;
    }

    /**
     * removeAllViews first so a re-render replaces the old content; with attachToRoot true the
     * inflater returns this view, and the bind methods search it for child views. 5 is group
     * images, 7 small image, 8 video and any other value the big image.
     */
    private void inflateByType(int type) {
        removeAllViews();
        View contentView = null;
        switch (type) {
            case 5://5:组图
                contentView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_array_pic, this, true);
                //绑定
                bindArrayPicView(contentView);
                break;
            case 7://7:小图
                contentView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_small_pic, this, true);
                //绑定
                bindSmallPicView(contentView);
                break;
            case 8://8:视频
                contentView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_video, this, true);
                //绑定
                bindVideoView(contentView);
                break;
            default:
                //默认大图
                contentView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_big_pic, this, true);
                //绑定
                bindBigPicView(contentView);
                break;
        }

    }

    private void notifyAdClick() {
        if (null != this.listener) {
            this.listener.onAdClick();
        }
    }

    private void notifyAdClose() {
        if (null != this.listener) {
            this.listener.onAdClose();
        }
    }

    private void notifyAdError(ErrorCode errorCode) {
        if (null != this.listener) {
            this.listener.onAdError(errorCode.getCode(), errorCode.getMessage());
        }
    }

    private void notifyAdReady() {
        if (null != this.listener) {
            this.listener.onAdReady();
        }
    }

    /**
     * The listener hears ready before the show report and before any view is inflated.
     */
    private void renderAd() {
        if (this.flashBean == null) {
            notifyAdError(ErrorCode.NO_DATA);
            return;
        }
        notifyAdReady();
        this.reportEvent.reportShow(flashBean);
        //按素材类型加载布局并绑定数据
        inflateByType(this.flashBean.creativeType);
    }

    /**
     * Images load only when there are at least three URLs; extra URLs are ignored and fewer leave
     * all three image views empty.
     */
    private void bindArrayPicView(View contentView) {
        //绑定控件
        View lytMain = contentView.findViewById(R.id.layout_main);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        ImageView ivPic1 = contentView.findViewById(R.id.iv_pic1);
        ImageView ivPic2 = contentView.findViewById(R.id.iv_pic2);
        ImageView ivPic3 = contentView.findViewById(R.id.iv_pic3);
        TextView tvLabel = contentView.findViewById(R.id.tv_label);
        ImageButton ivClose = contentView.findViewById(R.id.iv_close);

        //监听类
        ivClose.setOnClickListener(this);
        lytMain.setOnClickListener(this);

        if (this.flashBean != null) {
            //绑定文字
            tvTitle.setText(StringUtils.nullToEmpty(this.flashBean.title));
            tvLabel.setText(StringUtils.nullToEmpty(this.flashBean.description));
            //绑定数据
            List<String> imgUrlList = this.flashBean.imgUrlList;
            if (imgUrlList != null && imgUrlList.size() >= 3) {
                Glide
                        .with(this)
                        .load(imgUrlList.get(0))
                        .into(ivPic1);

                Glide
                        .with(this)
                        .load(imgUrlList.get(1))
                        .into(ivPic2);

                Glide
                        .with(this)
                        .load(imgUrlList.get(2))
                        .into(ivPic3);


            }
        }
    }

    /**
     * Loads the URL from getImageUrl, which may be null when the bean has no image.
     */
    private void bindBigPicView(View contentView) {
        //绑定控件
        View lytMain = contentView.findViewById(R.id.layout_main);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        final ImageView imageView = contentView.findViewById(R.id.iv_pic);
        TextView tvLabel = contentView.findViewById(R.id.tv_label);
        ImageButton ivClose = contentView.findViewById(R.id.iv_close);


        //监听类
        ivClose.setOnClickListener(this);
        lytMain.setOnClickListener(this);

        if (this.flashBean != null) {
            //绑定文字
            tvTitle.setText(StringUtils.nullToEmpty(this.flashBean.title));
            tvLabel.setText(StringUtils.nullToEmpty(this.flashBean.description));

            //绑定数据
            Glide
                    .with(this)
                    .load(getImageUrl())
                    .into(imageView);

            //延时
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (measureMode == MeasureSpec.EXACTLY) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);//仅对ImageView有效
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                }
            }, 10);

        }
    }

    /**
     * Same binding as the big image but without the scale-type adjustment.
     */
    private void bindSmallPicView(View contentView) {
        //绑定控件
        View lytMain = contentView.findViewById(R.id.layout_main);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        ImageView imageView = contentView.findViewById(R.id.iv_pic);
        TextView tvLabel = contentView.findViewById(R.id.tv_label);
        ImageButton ivClose = contentView.findViewById(R.id.iv_close);

        //监听类
        ivClose.setOnClickListener(this);
        lytMain.setOnClickListener(this);

        if (this.flashBean != null) {
            //绑定文字
            tvTitle.setText(StringUtils.nullToEmpty(this.flashBean.title));
            tvLabel.setText(StringUtils.nullToEmpty(this.flashBean.description));
            //绑定数据
            Glide
                    .with(this)
                    .load(getImageUrl())
                    .into(imageView);


        }
    }

    /**
     * Shows the cover image and a formatted duration rather than playing the video; playback
     * happens only on click.
     */
    private void bindVideoView(View contentView) {
        View lytMain = contentView.findViewById(R.id.layout_main);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        ImageView imageView = contentView.findViewById(R.id.iv_pic);
        TextView tvLabel = contentView.findViewById(R.id.tv_label);
        ImageButton ivClose = contentView.findViewById(R.id.iv_close);
        TextView tvTimer = contentView.findViewById(R.id.tv_time);

        //监听类
        ivClose.setOnClickListener(this);
        lytMain.setOnClickListener(this);

        if (this.flashBean != null) {
            //绑定文字
            tvTimer.setText(TimeFormatter.format(this.flashBean.videoDuration));
            tvTitle.setText(StringUtils.nullToEmpty(this.flashBean.title));
            tvLabel.setText(StringUtils.nullToEmpty(this.flashBean.description));

            //绑定数据
            Glide
                    .with(this)
                    .load(this.flashBean.videoConverUrl)
                    .into(imageView);


        }
    }

    /**
     * The event is always passed to super, so recording coordinates never stops children from
     * receiving touches and clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //记录按下与抬起的坐标
        if (flashBean != null) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    flashBean.setCoordinateXY(event, true);
                    break;
                case MotionEvent.ACTION_UP:
                    // ACTION_UP falls through to the empty cases and the break, which changes
                    // nothing.
                    flashBean.setCoordinateXY(event, false);
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:

                case MotionEvent.ACTION_MOVE:
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Prefers the single image URL, then the first list entry, else null; for example imgUrl empty
     * and list [a, b] gives a.
     */
    private String getImageUrl() {
        if (this.flashBean == null) {
            return null;
        }
        if (!StringUtils.isEmpty(this.flashBean.imgUrl)) {
            return this.flashBean.imgUrl;
        }

        List<String> imgUrlList = this.flashBean.imgUrlList;
        if (imgUrlList != null && imgUrlList.size() > 0) {
            return this.flashBean.imgUrlList.get(0);
        }

        return null;
    }



    /**
     * Events of other types are ignored, and nothing is reported before a reporter exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event != null && reportEvent != null) {
            if (event.getType() != 5) {
                return;
            }

            reportEvent.reportAdvertEvent(event.getData());
        }
    }

    /**
     * Video events are not filtered by type, unlike advert events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(MediaVideoEvent event) {
        if (event != null && reportEvent != null) {
            reportEvent.reportVideoEvent(event.getData());
        }
    }

    /**
     * Clicks on any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.layout_main) {
            // 功能响应
            handleClick();
        } else if(viewId == R.id.iv_close){
            handleClose();
        }
    }

    /**
     * Registration is paired with the unregister in onDetachedFromWindow, so events arrive only
     * while the view is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A Handler on the calling thread's looper waits 50 ms so layout can run; if the view has not
     * been measured by then, zeros are stored on the bean.
     */
    private void getUiWidthHeight() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flashBean != null) {
                    flashBean.view_width = getMeasuredWidth();
                    flashBean.view_height = getMeasuredHeight();

                    Logger.debug("lwl", "信息流广告:width=" + flashBean.view_width + ";height=" + flashBean.view_height);
                }
            }
        }, 50);

    }

    /**
     * Only the height spec is kept; the branches below just log which mode applied.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //记录高度的测量模式，用于决定大图的缩放方式
        measureMode = MeasureSpec.getMode(heightMeasureSpec);
        if(measureMode == MeasureSpec.AT_MOST) {
            Logger.debug("mediaAdView", "onMeasure:wrap_content");
        } else if(measureMode == MeasureSpec.EXACTLY) {
            Logger.debug("mediaAdView", "onMeasure:match_parent或固定高度");
        } else if(measureMode == MeasureSpec.UNSPECIFIED) {
            Logger.debug("mediaAdView", "onMeasure:未知");
        } else {
            Logger.debug("mediaAdView", "onMeasure:以上都不是");
        }

    }


}
