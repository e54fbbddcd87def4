/*
 * Queues animated effect requests by priority and plays each one into a shared FrameLayout
 * overlay, using SVGAImageView, AnimView or an ImageView with a WebPDrawable. playEffect wraps the
 * request in an EffectTask and offers it to a priority queue. A single-thread executor, started by
 * init, runs taskLoop, which blocks on the queue and hands each task to processTask to choose a
 * player. The player methods mostly post their view work to the main thread, so a task's end
 * arrives later through finishTask or failTaskWithMessage, which update the task and report to
 * EventCenter. The views, container, context and queue are shared fields: init must run before
 * playEffect is accepted, and dispose stops playback, shuts the worker down and clears the
 * initialized flag so init can run again.
 */
package player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.fresco.FrescoHelper;
import app.player.BaseManager;
import app.player.EventCenter;
import app.player.FallbackLoadListener;
import app.player.PlayerManager;
import app.player.SvgaLoadListener;

import com.opensource.svgaplayer.SVGAParser;

import logging.Logger;

import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.qgame.animplayer.AnimConfig;
import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import obfuse.NPStringFog;

import model.EffectTask;

import webp.WebPDecoder;
import webp.WebPDrawable;
import webp.WebPImage;

/**
 * 特效管理器，有以下能力：
 *  1. 播放 vap、svga、webp 文件 特效类型，优先级，是否全屏播放；
 *  2. 特效播放完成后，会触发事件通知业务方；
 *  3. 支持后台单线程按优先级处理任务；
 *  4. 支持播放结束时的回调；
 */
public class EffectManager extends BaseManager {

    /**
     * Only logs. All real setup is deferred to init, so a freshly built instance has no context,
     * container or worker thread yet.
     */
    public EffectManager() {
        Logger.debug("EffectManager created");
    }

    /**
     * Passes the class and a constructor reference to getSingleton in BaseManager, which decides
     * whether to build a new instance or return an existing one.
     */
    public static EffectManager getInstance() {
        return getSingleton(EffectManager.class, EffectManager::new);
    }

    /**
     * Registry of the view objects currently in use, filled by the create methods, playVapView and
     * playWebP, trimmed by stopAll and emptied by dispose. It is a ConcurrentHashMap because the
     * worker thread and the main thread both write to it.
     */
    public final Map effectViews = new ConcurrentHashMap<String, Object>();
    /**
     * The comparator compares t2 against t1, which reverses natural order so the highest priority
     * leaves first: with tasks at priority 2 and 5 queued, take returns the 5 first. The capacity
     * of 10 is only the starting size, because the queue grows without bound. The order of equal
     * priorities is not defined.
     */
    public final PriorityBlockingQueue<EffectTask> taskQueue = new PriorityBlockingQueue<>(10, (t1, t2) -> Integer.compare(t2.getPriority(), t1.getPriority()));
    /**
     * A single thread means that only one task is dispatched at a time. Because the players post
     * their work to the main thread and return, the next task can be dispatched while an earlier
     * one is still playing. The field is not final because startTaskProcessor replaces a shut-down
     * executor.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Receives onEffectCompleted and onEffectFailed for every task that finishes or fails in this
     * class.
     */
    public EventCenter reporter = EventCenter.getInstance();

    /**
     * Set true only while processTask is dispatching, and cleared in its finally block. It does
     * not cover the asynchronous playback that follows.
     */
    public boolean processing = false;

    /**
     * Typed Object so that it can hold either a real SVGAImageView or a plain placeholder Object.
     * Every use checks instanceof first, except stopSvga, which casts and relies on its catch.
     */
    public Object svgaView;
    /**
     * Holds the AnimView from createVapView until a VAP task runs, then the newest AnimView built
     * by playVapView. stopVapView and detachVapView act on whatever it holds at the moment they
     * are called.
     */
    public Object vapView;
    /**
     * A placeholder Object from registerPlaceholder until playWebP stores a real ImageView, so the
     * instanceof View checks skip it before the first WebP play.
     */
    public Object webpView;
    /**
     * Set by init and needed to build every view and to read the display metrics.
     */
    public Context context;
    public Activity activity;
    /**
     * The overlay that all effect views are added to. createContainer builds it, and
     * attachContainer hangs it under a parent view.
     */
    public FrameLayout effectContainer;

    /**
     * 启动任务处理器
     */
    public final void startTaskProcessor() {
        // A shut-down executor rejects submit, for example after dispose has called shutdownNow,
        // so a fresh single-thread executor is created first. If this is called twice on a live
        // executor, the second taskLoop waits behind the first on the same thread and runs only
        // after the first one exits.
        Logger.info(NPStringFog.decode(""));

        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // taskLoop never returns on its own, so this submission occupies the worker thread until
        // it is interrupted.
        executor.submit(() -> {
            taskLoop();
        });

        Logger.debug("Task processor started");
    }

    /**
     * 任务循环处理
     */
    public final void taskLoop() {
        // The loop exits only on interruption. shutdownNow from dispose interrupts the worker,
        // take throws InterruptedException, and the handler below restores the flag and breaks.
        Logger.info(NPStringFog.decode(""));
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Logger.info(NPStringFog.decode(""));
                // 使用 take() 阻塞等待，直到有任务可用
                EffectTask task = taskQueue.take();
                Logger.info(NPStringFog.decode("") + task.getTaskId() + NPStringFog.decode("") + task.getEffectType());
                processTask(task);
            } catch (InterruptedException e) {
                Logger.info(NPStringFog.decode(""));
                // Re-setting the interrupt flag keeps the thread marked as interrupted after the
                // catch cleared it, so the executor sees a consistent state.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other exception from a task is logged and the loop continues, so one bad
                // task does not stop later ones.
                Logger.exception("VAP-DEBUG: Exception processing effect task", e);
            }
        }
    }

    /**
     * 公共API：播放特效
     *
     * @param url          特效文件URL或本地路径
     * @param effectType   特效类型：vap、svga、webp
     * @param priority     优先级
     * @param loops        循环次数
     * @param isFullScreen 是否全屏
     * @param callback     特效播放结果回调
     *
     * @return taskId 特效播放任务ID
     */
    public String playEffect(String url, String effectType, int priority, int loops, boolean isFullScreen, String waterMask, EffectTask.EffectCallback callback) {
        // Every rejection path returns null and calls callback.onError on the caller's thread
        // before returning. On success the task id is returned as soon as the task is queued, long
        // before playback starts or ends.
        if (!isReady()) {
            Logger.error("VAP-DEBUG: EffectManager not initialized");

            if (callback != null) {
                callback.onError("EffectManager not initialized");
            }

            return null;
        }

        // Only a missing URL or type is rejected here. A non-null type that no player handles is
        // accepted and is later reported as failed through reporter in processTask.
        if (url == null || url.isEmpty() || effectType == null) {
            Logger.error("VAP-DEBUG: Invalid effect parameters - url: " + url + ", effectType: " + effectType);

            if (callback != null) {
                callback.onError("Invalid parameters");
            }

            return null;
        }

        Logger.info(NPStringFog.decode("") + url + ", effectType: " + effectType + ", priority: " + priority + ", loops: " + loops + ", fullScreen: " + isFullScreen
                            + ", waterMask: " + (waterMask != null ? waterMask : ""));

        try {
            // The task carries everything the player needs later: URL, type, priority, loop count,
            // full-screen flag, waterMask (which may be null) and the callback.
            EffectTask task = new EffectTask(url, effectType, priority, loops, isFullScreen, waterMask, callback);

            // PriorityBlockingQueue is unbounded, so offer does not block or drop the task, and
            // the worker blocked in take wakes to receive it.
            taskQueue.offer(task);

            Logger.info("VAP-DEBUG: Effect task queued: " + effectType + ", priority: " + priority + ", loops: " + loops + ", taskId: " + task.getTaskId());

            return task.getTaskId();
        } catch (Exception e) {
            Logger.exception("Exception playing effect", e);

            if (callback != null) {
                callback.onError("Exception: " + e.getMessage());
            }

            return null;
        }
    }

    /**
     * 处理特效任务
     */
    public final void processTask(EffectTask task) {
        // A null task is logged and skipped, and processing is left untouched.
        if (task == null) {
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info("VAP-DEBUG: Processing effect task: " + task.getTaskId());
        try {
            // The state change itself is decided inside EffectTask. It runs here before dispatch,
            // and again on the failure and finish paths.
            task.updateState();
            processing = true;

            // 根据特效类型选择播放器（先比较哈希值，再比较字符串）
            String effectType = task.getEffectType();
            // Dispatch uses the same shape Java generates for a switch on a String: the cheap int
            // hash is compared first, and equals then confirms the exact text. A type that matches
            // none of the three branches is reported as failed and returns early, and the finally
            // block still clears processing.
            int hashCode = effectType.hashCode();

            if (hashCode == 3542653 && effectType.equals("")) {
                playSvga(task);
            } else if (hashCode == 116517 && effectType.equals("")) {
                playVap(task);
            } else if (hashCode == 3645340 && effectType.equals("")) {
                playWebPTask(task);
            } else {
                Logger.error("Unknown effect type: " + task.getEffectType());
                reporter.onEffectFailed(task.getTaskId(), task.getEffectType(), "Unknown effect type");
                return;
            }
        } catch (Exception e) {
            // Only exceptions thrown synchronously by a player method reach this catch. Errors
            // inside posted main-thread work are handled by the posted code itself.
            Logger.exception("Exception processing effect task", e);
            task.updateState();
            reporter.onEffectFailed(task.getTaskId(), task.getEffectType(), e.getMessage());
        } finally {
            processing = false;
        }
    }

    /**
     * 处理SVGA任务
     */
    public final void playSvga(EffectTask task) {
        // Runs on the worker thread. A real SVGAImageView is required; when svgaView is the
        // placeholder, the task is reported as completed after a two-second delay instead of
        // failing.
        Logger.debug("Processing SVGA task: " + task.getUrl());

        try {
            if (svgaView instanceof SVGAImageView) {
                SVGAImageView imageView = (SVGAImageView) svgaView;

                SVGAParser parser = new SVGAParser(context);

                Logger.debug(NPStringFog.decode("") + task.getUrl());

                // Local files and remote URLs take separate routes. A local path is opened here
                // and streamed to the parser, while anything else is handed to decodeFromURL.
                if (task.getUrl().startsWith("") || task.getUrl().startsWith(NPStringFog.decode(""))) {
                    // When the URL carries the prefix tested here, its first seven characters are
                    // dropped and the remainder is used as a file path; otherwise the URL is used
                    // as the path unchanged.
                    String filePath = task.getUrl().startsWith(NPStringFog.decode("")) ? task.getUrl().substring(7) : task.getUrl();

                    Logger.debug(NPStringFog.decode("") + filePath);

                    try {
                        File svgaFile = new File(filePath);

                        // A missing file fails the task at once and never reaches the parser.
                        if (!svgaFile.exists()) {
                            Logger.error(NPStringFog.decode("") + filePath);
                            failTaskWithMessage(task, "SVGA file not found: " + filePath);
                            return;
                        }

                        // 使用 FileInputStream
                        FileInputStream inputStream = new FileInputStream(svgaFile);

                        Logger.debug(NPStringFog.decode(""));

                        // The listener is given this manager, the image view and the task, so it
                        // can finish or fail the task later through the static helpers below once
                        // decoding completes.
                        parser.decodeFromInputStream(inputStream, svgaFile.getName(), new SvgaLoadListener(this, imageView, task), true);
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                        failTaskWithMessage(task, "Failed to process local SVGA file: " + e.getMessage());
                    }

                    // Returning here keeps a local path from also being tried as a URL below.
                    return;
                }

                // 非本地文件路径（URL）
                Logger.debug(NPStringFog.decode("") + task.getUrl());

                try {
                    // A string without a known protocol makes new URL throw MalformedURLException,
                    // which the catch turns into a task failure.
                    URL fetchURL = new URL(task.getUrl());

                    parser.decodeFromURL(fetchURL, new FallbackLoadListener(this, imageView, task), null);
                } catch (Exception e) {
                    Logger.exception(NPStringFog.decode(""), e);
                    failTaskWithMessage(task, "Failed to create URL: " + e.getMessage());
                }
            } else {
                Logger.warn(NPStringFog.decode(""));
                // With no usable SVGA view, the task is still reported as completed after the
                // delay, so callers waiting for an end event are not left hanging.
                scheduleDelayedFinish(task);
            }
        } catch (Exception e) {
            Logger.exception("Exception processing SVGA task", e);
            failTaskWithMessage(task, "SVGA processing error: " + e.getMessage());
        }
    }

    /**
     * 处理VAP任务，切换到主线程执行
     */
    public final void playVap(EffectTask task) {
        // AnimView creation and every hierarchy change must happen on the main thread, so the work
        // is posted and the worker returns at once. Exceptions inside the posted Runnable are
        // reported by its own catch, not by processTask.
        Logger.info("VAP-DEBUG: Processing VAP task: " + task.getUrl());

        // 确保在主线程中执行UI操作
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    playVapView(task);
                } catch (Exception e) {
                    Logger.exception(NPStringFog.decode(""), e);
                    failTaskWithMessage(task, "Main thread processing error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 在主线程中处理VAP视图
     */
    public final void playVapView(EffectTask task) {
        // Builds a new AnimView for every task and stores it in vapView, replacing the one made by
        // createVapView. finishTask and the stop methods therefore act on the most recently
        // started VAP view.
        Logger.info("VAP-DEBUG: Processing VAP task on main thread: " + task.getUrl());

        try {
            Logger.warn(NPStringFog.decode(""));

            AnimView animView = new AnimView(context);

            vapView = animView;
            effectViews.put("", vapView);

            Logger.info(NPStringFog.decode(""));

            // 设置基本属性
            animView.setScaleType(ScaleType.CENTER_CROP);

            // 计算实际屏幕尺寸
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // Initial layout params are the full screen in pixels. They are replaced by the
            // container size once the view is added and again when the video config arrives.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);

            animView.setLayoutParams(params);
            Logger.info(NPStringFog.decode("") + screenWidth + "" + screenHeight);

            Logger.info(NPStringFog.decode("") + "true");
            Logger.info(NPStringFog.decode("") + AnimView.class.getName());

            // 设置监听器
            animView.setAnimListener(new IAnimListener() {
                @Override
                public void onFailed(int errorType, String errorMsg) {
                    Logger.error(NPStringFog.decode("") + task.getTaskId() + ", errorType: " + errorType + ", error: " + errorMsg);

                    // Reports failure only. The view is left in the container, and the next
                    // playVapView clears it out because it is an AnimView child.
                    failTaskWithMessage(task, "VAP error: " + errorMsg);
                }

                @Override
                public void onVideoComplete() {
                    Logger.info(NPStringFog.decode("") + task.getTaskId());

                    // finishTask posts detachVapView, which removes whatever AnimView vapView
                    // holds at that moment.
                    finishTask(task);
                }

                @Override
                public boolean onVideoConfigReady(AnimConfig config) {
                    Logger.info(NPStringFog.decode("") + (config != null ? "" : "为null"));

                    if (null == config) {
                        return true;
                    }

                    try {
                        // 获取容器当前尺寸
                        int containerWidth = effectContainer != null ? effectContainer.getWidth() : 0;
                        int containerHeight = effectContainer != null ? effectContainer.getHeight() : 0;

                        if (containerWidth <= 0 || containerHeight <= 0) {
                            // 如果容器尺寸无效，使用屏幕尺寸
                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            containerWidth = metrics.widthPixels;
                            containerHeight = metrics.heightPixels;
                        }

                        Logger.info(NPStringFog.decode("") + containerWidth + "" + containerHeight);

                        // 计算VAP播放器的最终尺寸 声明为final以便在匿名类中使用
                        final int vapWidth = containerWidth;
                        final int vapHeight = containerHeight;

                        // 重要：必须在主线程中设置VAP播放器尺寸
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 设置VAP播放器尺寸
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(vapWidth, vapHeight);
                                    params.gravity = Gravity.CENTER;
                                    animView.setLayoutParams(params);

                                    // An EXACTLY measure followed by layout(0, 0, w, h) sets the
                                    // view's bounds right away, without waiting for a layout pass.
                                    // The size check just below therefore passes whenever vapWidth
                                    // and vapHeight are positive.
                                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(vapWidth, MeasureSpec.EXACTLY);
                                    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(vapHeight, MeasureSpec.EXACTLY);
                                    animView.measure(widthMeasureSpec, heightMeasureSpec);
                                    animView.layout(0, 0, vapWidth, vapHeight);

                                    // 强制重新布局以确保更改生效
                                    animView.requestLayout();
                                    animView.forceLayout();

                                    // 记录尝试后的最终尺寸
                                    Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight());

                                    // 检查是否成功设置尺寸
                                    if (animView.getWidth() > 0 && animView.getHeight() > 0) {
                                        return; // 成功设置尺寸，退出
                                    }

                                    Logger.warn(NPStringFog.decode(""));

                                    // 如果第一次设置尺寸失败，等待下一次布局
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            animView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                @Override
                                                public void onGlobalLayout() {
                                                    Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight());

                                                    // 移除监听器以避免重复调用
                                                    animView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                }
                                            });
                                        }
                                    });

                                } catch (Exception e) {
                                    Logger.exception(NPStringFog.decode(""), e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                    }

                    return true;
                }

                @Override
                public void onVideoStart() {
                    Logger.info(NPStringFog.decode("") + task.getTaskId());

                    // 检查vapView是否存在，如果不存在则跳过UI操作
                    if (animView != null) {
                        Logger.info(NPStringFog.decode("") + animView.getVisibility() + ", Alpha:" + animView.getAlpha() + ", Width:" + animView.getWidth() + ", Height:"
                                            + animView.getHeight());
                    }
                }

                @Override
                public void onVideoRender(int frameIndex, AnimConfig config) {
                    // 这个方法会在每一帧渲染时调用，可能过于频繁
                }

                @Override
                public void onVideoDestroy() {
                    Logger.info(NPStringFog.decode("") + task.getTaskId());
                }
            });

            Logger.info(NPStringFog.decode("") + (effectContainer != null ? "" : ""));
            Logger.info(NPStringFog.decode("") + isContainerAttached());
            Logger.info(NPStringFog.decode("") + (animView.getParent() != null ? "" : ""));

            // 检查容器是否真正连接到窗口
            boolean isContainerAttachedToWindow = isContainerAttached() && effectContainer.isAttachedToWindow();

            if (!isContainerAttachedToWindow) {
                Logger.warn(NPStringFog.decode(""));
                Logger.info("VAP-DEBUG: - isAttachedToViewHierarchy: " + isContainerAttached());
                Logger.info("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());

                // 尝试将容器绑定到父View（即使不在窗口中）
                attachToPlayerView();
                Logger.info(NPStringFog.decode(""));
                Logger.info("VAP-DEBUG: - isAttachedToViewHierarchy: " + isContainerAttached());
                Logger.info("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                Logger.info("VAP-DEBUG: - effectContainer.getWindowToken: " + (effectContainer.getWindowToken() != null));
            }

            // 确保容器是空的
            if (effectContainer != null) {
                // 记录当前容器中的子View
                Logger.info(NPStringFog.decode("") + effectContainer.getChildCount());

                // 移除容器中的所有AnimView类型的子View
                for (int i = effectContainer.getChildCount() - 1; i >= 0; i--) {
                    View child = effectContainer.getChildAt(i);

                    if (child instanceof AnimView) {
                        Logger.info(NPStringFog.decode("") + child.hashCode());

                        AnimView childAnimView = (AnimView) child;

                        try {
                            // 停止动画播放
                            childAnimView.stopPlay();
                            // 清除监听器
                            childAnimView.setAnimListener(null);
                            Logger.info(NPStringFog.decode(""));
                        } catch (Exception e) {
                            Logger.exception(NPStringFog.decode(""), e);
                        }

                        effectContainer.removeView(child);
                    }
                }

                Logger.info(NPStringFog.decode("") + effectContainer.getChildCount());

                // 如果animView已经有父容器，先移除
                if (animView.getParent() != null) {
                    Logger.info(NPStringFog.decode(""));

                    try {
                        ((ViewGroup) animView.getParent()).removeView(animView);
                        Logger.info(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                    }
                }

                // 在主线程中添加VAP播放器到视图
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 确保VAP视图没有父容器
                            if (animView.getParent() != null) {
                                Logger.warn(NPStringFog.decode(""));
                                ((ViewGroup) animView.getParent()).removeView(animView);
                            }

                            // 获取容器的实际尺寸
                            int containerWidth = effectContainer.getWidth();
                            int containerHeight = effectContainer.getHeight();

                            // 如果容器尺寸无效，尝试强制布局
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                Logger.warn(NPStringFog.decode("") + containerWidth + "" + containerHeight + NPStringFog.decode(""));
                                // 强制容器重新布局
                                effectContainer.requestLayout();
                                effectContainer.forceLayout();

                                // 重新获取尺寸
                                containerWidth = effectContainer.getWidth();
                                containerHeight = effectContainer.getHeight();
                                Logger.info(NPStringFog.decode("") + containerWidth + "" + containerHeight);
                            }

                            // 如果容器尺寸仍然无效，使用屏幕尺寸
                            if (containerWidth > 0 && containerHeight > 0) {
                                Logger.info(NPStringFog.decode("") + containerWidth + "" + containerHeight);
                            } else {
                                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                containerWidth = metrics.widthPixels;
                                containerHeight = metrics.heightPixels;
                                Logger.info(NPStringFog.decode("") + containerWidth + "" + containerHeight);
                            }

                            // 使用原始视频文件路径
                            final File vapFile = new File(task.getUrl().startsWith("file://") ? Uri.parse(task.getUrl()).getPath() : task.getUrl());

                            // 设置VAP播放器尺寸为容器尺寸
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(containerWidth, containerHeight);

                            params.gravity = Gravity.CENTER;
                            animView.setLayoutParams(params);
                            Logger.info(NPStringFog.decode("") + containerWidth + ", Height:" + containerHeight);

                            // 确保VAP播放器背景透明
                            animView.setBackgroundColor(Color.TRANSPARENT);

                            // 确保VAP播放器可见
                            animView.setVisibility(View.VISIBLE);

                            Logger.info(NPStringFog.decode(""));

                            Logger.info(NPStringFog.decode(""));

                            Logger.info(NPStringFog.decode("") + effectContainer.getChildCount());
                            Logger.info(NPStringFog.decode("") + (animView.getParent() != null));

                            // 先确保VAP播放器已添加到容器中
                            if (animView.getParent() != effectContainer) {
                                effectContainer.addView(animView);
                                Logger.info(NPStringFog.decode(""));
                            } else {
                                Logger.info(NPStringFog.decode(""));
                            }

                            // 再次检查容器中的子视图数量
                            Logger.info(NPStringFog.decode("") + effectContainer.getChildCount());

                            // 检查VAP播放器是否已正确附加到窗口
                            Logger.info(NPStringFog.decode("") + animView.isAttachedToWindow());

                            // 请求布局更新
                            effectContainer.requestLayout();
                            effectContainer.invalidate();
                            // 即使VAP播放器没有附加到窗口，也请求布局更新
                            animView.requestLayout();
                            animView.invalidate();

                            // 如果容器有ViewTreeObserver，监听布局变化
                            if (effectContainer.getViewTreeObserver().isAlive()) {
                                // A one-shot pre-draw hook that logs attach state just before the
                                // next frame, then removes itself. It returns true so that frame
                                // is still drawn.
                                effectContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        // 移除监听器以避免重复调用
                                        effectContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                                        // 再次记录VAP播放器状态
                                        Logger.info(NPStringFog.decode("") + animView.isAttachedToWindow());

                                        return true;
                                    }
                                });
                            }

                            Logger.info(NPStringFog.decode(""));

                            // 声明为final以便在匿名类中使用
                            final int finalWidth = containerWidth;
                            final int finalHeight = containerHeight;

                            // 在主线程中布局VAP播放器
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // 强制VAP播放器请求布局
                                    animView.requestLayout();
                                    animView.forceLayout();
                                    // 确保VAP播放器的尺寸正确
                                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
                                    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
                                    animView.measure(widthMeasureSpec, heightMeasureSpec);
                                    animView.layout(0, 0, finalWidth, finalHeight);

                                    // 记录最终尺寸
                                    Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight());
                                    // 检查窗口状态
                                    Logger.info(NPStringFog.decode(""));
                                    Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight() + ", Visibility:"
                                                        + animView.getVisibility() + ", IsAttachedToWindow:" + animView.isAttachedToWindow() + ", HasWindowFocus:"
                                                        + animView.hasWindowFocus());

                                    Logger.info(NPStringFog.decode(""));

                                    // 添加调试信息帮助理解问题
                                    Logger.info("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                                    Logger.info("VAP-DEBUG: - effectContainer.getWindowToken: " + (effectContainer.getWindowToken() != null));
                                    Logger.info("VAP-DEBUG: - vapView.getWindowToken: " + (animView.getWindowToken() != null));
                                    Logger.info("VAP-DEBUG: - vapView.getParent: " + (animView.getParent() != null));
                                    Logger.info("VAP-DEBUG: - vapView.getParent == effectContainer: " + (animView.getParent() == effectContainer));

                                    // 即使没有附加到窗口，也尝试开始播放
                                    // 如果不在窗口中，尝试重新添加到容器以使其进入窗口
                                    if (!animView.isAttachedToWindow() && effectContainer.isAttachedToWindow()) {
                                        Logger.warn(NPStringFog.decode(""));

                                        // 确保VAP播放器仍在容器中
                                        if (animView.getParent() == effectContainer) {
                                            // 重新添加以触发窗口绑定
                                            effectContainer.removeView(animView);

                                            Logger.info(NPStringFog.decode(""));
                                        }

                                        effectContainer.addView(animView);

                                        Logger.info(NPStringFog.decode("") + animView.isAttachedToWindow() + ", WindowToken:"
                                                            + (animView.getWindowToken() != null));

                                    }

                                    // 开始播放动画
                                    animView.startPlay(vapFile);
                                    Logger.info(NPStringFog.decode(""));

                                    // 在主线程中检查VAP播放器尺寸
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight());
                                        }
                                    });
                                    // 如果VAP播放器尺寸仍然不正确，尝试以更强制的方式设置尺寸
                                    if (animView.getWidth() <= 0 || animView.getHeight() <= 0) {
                                        Logger.warn(NPStringFog.decode(""));
                                        FrameLayout.LayoutParams forcedParams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
                                        forcedParams.gravity = Gravity.CENTER;
                                        animView.setLayoutParams(forcedParams);

                                        // 强制容器也请求布局
                                        if (effectContainer != null) {
                                            effectContainer.requestLayout();
                                            effectContainer.forceLayout();
                                        }

                                        // 强制重新测量和布局
                                        int forcedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
                                        int forcedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
                                        animView.measure(forcedWidthMeasureSpec, forcedHeightMeasureSpec);
                                        animView.layout(0, 0, finalWidth, finalHeight);

                                        Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight());

                                        // 尝试直接设置视图的边界
                                        Logger.warn(NPStringFog.decode(""));
                                        try {
                                            animView.setLeft(0);
                                            animView.setTop(0);
                                            animView.setRight(finalWidth);
                                            animView.setBottom(finalHeight);
                                            Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight());
                                        } catch (Exception e) {
                                            Logger.exception(NPStringFog.decode(""), e);
                                        }

                                        // 再次尝试开始播放
                                        Logger.info(NPStringFog.decode(""));
                                        animView.startPlay(vapFile);
                                        Logger.info(NPStringFog.decode(""));
                                    }
                                }
                            });

                            // 检查效果容器的尺寸和可见性
                            Logger.info(NPStringFog.decode("") + effectContainer.getX() + "" + effectContainer.getY() + ", Width:"
                                                + effectContainer.getWidth() + ", Height:" + effectContainer.getHeight() + ", Visibility:"
                                                + effectContainer.getVisibility() + ", Alpha:" + effectContainer.getAlpha());

                            // 检查效果容器的布局参数
                            ViewGroup.LayoutParams containerParams = effectContainer.getLayoutParams();

                            if (containerParams != null) {
                                Logger.info(NPStringFog.decode("") + containerParams.width + ", Height:" + containerParams.height + NPStringFog.decode("")
                                                    + containerParams.getClass().getSimpleName());
                            } else {
                                Logger.warn(NPStringFog.decode(""));
                            }

                            // 检查效果容器的父容器
                            ViewParent parent = effectContainer.getParent();

                            int i = 0;
                            // Walks at most five ancestors for logging. i ends up as the number of
                            // levels visited, so it stays 0 only when the container has no parent.
                            for (; parent != null && i < 5; i++) {
                                if (parent instanceof View) {
                                    View parentView = (View) parent;
                                    Logger.info(NPStringFog.decode("") + i + NPStringFog.decode("") + parent.getClass().getSimpleName() + ", Width:"
                                                        + parentView.getWidth() + ", Height:" + parentView.getHeight() + ", Visibility:"
                                                        + parentView.getVisibility());
                                } else {
                                    Logger.info(NPStringFog.decode("") + i + NPStringFog.decode("") + parent.getClass().getSimpleName()
                                                        + NPStringFog.decode(""));
                                }

                                parent = parent.getParent();
                            }

                            // 如果效果容器没有父容器，记录警告
                            if (i == 0) {
                                Logger.warn(NPStringFog.decode(""));
                            }

                            Logger.info(NPStringFog.decode("") + animView.getX() + "" + animView.getY() + ", Width:" + animView.getWidth() + ", Height:"
                                            + animView.getHeight() + ", Visibility:" + animView.getVisibility());
                            Logger.info(NPStringFog.decode("") + task.getUrl());
                            Logger.info(NPStringFog.decode("") + vapFile.exists());
                            Logger.info(NPStringFog.decode("") + vapFile.length() + " bytes");
                            // 确保效果容器和VAP播放器在最上层
                            effectContainer.bringToFront();
                            animView.bringToFront();
                            // 确保z-order正确
                            effectContainer.setZ(1000);
                            animView.setZ(1001);

                            Logger.info(NPStringFog.decode(""));

                            Logger.info(NPStringFog.decode(""));

                            // 再次检查播放器状态
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info(NPStringFog.decode("") + animView.getWidth() + ", Height:" + animView.getHeight() + ", Visibility:"
                                                        + animView.getVisibility() + ", Alpha:" + animView.getAlpha());
                                }
                            }, 100);
                        } catch (Exception e) {
                            Logger.exception(NPStringFog.decode(""), e);
                            failTaskWithMessage(task, "Failed to add VAP player to view: " + e.getMessage());
                        }
                    }
                });
            } else {
                // Reached when effectContainer is null. The task fails, and the new AnimView stays
                // stored in vapView.
                Logger.warn(NPStringFog.decode("") + effectContainer + ", hasParent: " + (animView.getParent() != null));
                failTaskWithMessage(task, "Effect container not available or view already has parent");
            }
        } catch (Exception e) {
            Logger.exception("VAP-DEBUG: Exception processing VAP task", e);
            failTaskWithMessage(task, "VAP processing error: " + e.getMessage());
        }
    }

    /**
     * 处理WebP任务
     */
    public final void playWebPTask(EffectTask task) {
        // Builds the ImageView on the worker thread, then posts the decode and attach to the main
        // thread. With no context the task is reported as completed after two seconds, as in the
        // SVGA path.
        Logger.debug("PKV2-I: [EffectManager] Processing WebP task: " + task.getUrl());

        Logger.debug(NPStringFog.decode(""));

        try {
            if (context != null) {
                ImageView imageView = new ImageView(context);

                Logger.debug(NPStringFog.decode("") + task.getUrl());

                new Handler(Looper.getMainLooper()).post(() -> playWebP(task, imageView));
            } else {
                Logger.warn(NPStringFog.decode(""));
                scheduleDelayedFinish(task);
            }
        } catch (Exception e) {
            Logger.exception("Exception processing WebP task", e);
            failTaskWithMessage(task, "WebP processing error: " + e.getMessage());
        }
    }

    /**
     * 解码本地WebP文件并在容器中播放
     */
    public final void playWebP(EffectTask task, ImageView imageView) {
        try {
            File webpFile = new File(task.getUrl().startsWith("file://") ? Uri.parse(task.getUrl()).getPath() : task.getUrl());

            if (!webpFile.exists()) {
                Logger.error(NPStringFog.decode("") + task.getUrl());
                failTaskWithMessage(task, "WebP file not found");
                return;
            }

            FileInputStream inputStream = new FileInputStream(webpFile);
            // The whole file is decoded before playback begins, and the stream is closed once
            // decode returns. A null result fails the task instead of showing an empty view.
            WebPImage webpImage = WebPDecoder.create(1).decode(inputStream);
            inputStream.close();

            if (webpImage == null) {
                Logger.error(NPStringFog.decode(""));
                failTaskWithMessage(task, "WebP decode failed");
                return;
            }

            WebPDrawable drawable = new WebPDrawable(webpImage);
            // The loop count comes from the task, and finite looping lets the drawable finish so
            // WebPFinishListener can complete the task through this manager.
            drawable.setLoopCount(task.getLoops());
            drawable.setLoopBehavior(WebPDrawable.LOOP_FINITE);

            Logger.debug(NPStringFog.decode("") + task.getLoops());

            drawable.setOnFinishedListener(new WebPFinishListener(this, task));
            imageView.setImageDrawable(drawable);

            // Full screen uses CENTER_CROP, which fills the container and may crop the edges;
            // otherwise FIT_CENTER keeps the whole frame visible inside it.
            if (task.isFullScreen()) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.debug(NPStringFog.decode(""));
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Logger.debug(NPStringFog.decode(""));
            }

            // The view is added only when a container exists and the ImageView has no parent.
            // Otherwise the drawable still starts, but nothing shows it.
            if (effectContainer != null && imageView.getParent() == null) {
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                effectContainer.addView(imageView);
                Logger.debug(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

            drawable.start();
            Logger.debug(NPStringFog.decode(""));

            // Storing the real ImageView lets clearWebPView and stopEffect find and remove it
            // later.
            webpView = imageView;
            effectViews.put("", imageView);
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
            failTaskWithMessage(task, "WebP play setup failed: " + e.getMessage());
        }
    }

    /**
     * 等待后按播放完成处理
     */
    public final void waitAndFinish(EffectTask task) {
        // Blocks the calling thread for two seconds. It is only reached through
        // scheduleDelayedFinish's own thread, so the task worker is not held up.
        try {
            // 等待2秒后按播放完成处理
            Thread.sleep(2000);

            finishTask(task);
        } catch (InterruptedException e) {
            // An interrupt during the wait reports the task as failed instead of completed.
            failTaskWithMessage(task, "Playback interrupted");
        }

    }

    /**
     * 完成任务
     */
    public final void finishTask(EffectTask task) {
        // The three type comparisons pick which view cleanup to post. The cleanups run later on
        // the main thread, so reporter is notified before the views are actually removed.
        Logger.debug("Effect completed: " + task.getTaskId());

        // 清理对应的视图资源，防止重复播放
        if ("".equals(task.getEffectType())) {
            // 清理SVGA视图
            clearSvgaView();
        }

        if ("".equals(task.getEffectType())) {
            // 完全分离VAP视图，防止重复播放
            detachVapView();
        }

        if ("".equals(task.getEffectType())) {
            // 清理WebP视图
            clearWebPView();
        }

        // 标记任务为已完成，防止重复处理相同的taskId
        task.setCompleted(true);
        task.updateState();
        reporter.onEffectCompleted(task.getTaskId(), task.getEffectType()); // 通知完成
    }

    /**
     * 任务失败处理
     */
    public final void failTaskWithMessage(EffectTask task, String error) {
        // Unlike finishTask, this removes no views. It only updates the task and reports the error
        // through reporter.
        Logger.error("VAP-DEBUG: Effect error: " + task.getTaskId() + "" + error);

        task.updateState();
        reporter.onEffectFailed(task.getTaskId(), task.getEffectType(), error);
    }

    /**
     * 供监听器调用：任务失败
     */
    public static void failTaskWithMessage(EffectManager manager, EffectTask task, String error) {
        // A static entry point for listener classes that hold a manager reference but call back
        // from outside this class.
        manager.failTaskWithMessage(task, error);
    }

    /**
     * 供监听器调用：任务完成
     */
    public static void finishTask(EffectManager manager, EffectTask task) {
        manager.finishTask(task);
    }

    /**
     * 供监听器调用：特效容器
     */
    public static ViewGroup getEffectContainer(EffectManager manager) {
        // Lets listeners reach the overlay; it may be null if createContainer failed.
        return manager.effectContainer;
    }

    /**
     * 判断特效容器是否已挂到视图层级中
     */
    public boolean isContainerAttached() {
        // Checks only for a parent, not for a window. playVapView pairs it with isAttachedToWindow
        // for that.
        View container = effectContainer;
        return container != null && container.getParent() != null;
    }

    /**
     * 停止svga特效
     */
    public final void stopSvga() {
        try {
            // The cast throws ClassCastException when svgaView is the placeholder; the catch below
            // logs it. clearSvgaView only posts this method when the view is a real SVGAImageView.
            SVGAImageView svgaImageView = (SVGAImageView) svgaView;

            // 停止动画
            svgaImageView.stopAnimation();

            // 清除动画
            svgaImageView.clear();

            // 从容器中移除
            if (svgaImageView.getParent() == effectContainer) {
                effectContainer.removeView(svgaImageView);

                Logger.debug(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }
    }

    /**
     * 停止webp特效
     */
    public final void stopWebP() {
        try {
            // Only removes the ImageView from the container; the drawable inside it is left as it
            // is.
            View webpImageView = (View) webpView;

            // 从容器中移除
            if (webpImageView.getParent() == effectContainer) {
                effectContainer.removeView(webpImageView);

                Logger.debug(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }

    }

    /**
     * 停止并清理VAP视图，防止重复播放
     */
    public final void stopVapView() {
        // The view is captured before posting, so a later change to vapView does not change which
        // view this Runnable stops. It removes the view from the container or any other parent,
        // stops it and hides it.
        if (vapView instanceof AnimView) {
            AnimView animView = (AnimView) vapView;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info(NPStringFog.decode(""));

                        // 从父容器中移除
                        if (animView != null && effectContainer != null && animView.getParent() == effectContainer) {
                            effectContainer.removeView(animView);
                            Logger.info(NPStringFog.decode(""));
                        } else if (animView != null && animView.getParent() != null) {
                            ((ViewGroup) animView.getParent()).removeView(animView);
                            Logger.info(NPStringFog.decode(""));
                        }

                        // 停止动画播放
                        if (animView != null) {
                            animView.stopPlay();
                            animView.setVisibility(View.GONE);
                            Logger.info(NPStringFog.decode(""));
                        }
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                    }
                }
            });
        }
    }

    /**
     * 完全分离VAP视图：从父容器移除、停止播放并隐藏
     */
    public final void detachVapView() {
        // Like stopVapView, but it removes the view from whatever parent it has, without a
        // container check. The view is captured before the post, for the same reason.
        if (vapView instanceof AnimView) {
            AnimView animView = (AnimView) vapView;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info(NPStringFog.decode(""));

                        // 1. 从父容器中完全移除
                        if (animView != null && animView.getParent() != null) {
                            ViewGroup parent = (ViewGroup) animView.getParent();

                            Logger.info(NPStringFog.decode("") + parent.getClass().getName());

                            parent.removeView(animView);
                            Logger.info(NPStringFog.decode(""));
                        } else if (animView != null) {
                            Logger.info(NPStringFog.decode(""));
                        }

                        // 2. 停止动画播放
                        if (animView != null) {
                            animView.stopPlay();
                            Logger.info(NPStringFog.decode(""));

                            // 隐藏视图
                            animView.setVisibility(View.GONE);
                            Logger.info(NPStringFog.decode(""));
                        }
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                    }
                }
            });
        }
    }

    /**
     * 清理SVGA视图
     */
    public final void clearSvgaView() {
        // Posts stopSvga only when a container exists and svgaView is a real view. This keeps the
        // cast in stopSvga from being reached with the placeholder.
        if (effectContainer != null && svgaView instanceof SVGAImageView) {
            new Handler(Looper.getMainLooper()).post(() -> stopSvga());
        }
    }

    /**
     * 清理WebP视图
     */
    public final void clearWebPView() {
        // The placeholder Object set by registerPlaceholder is not a View, so nothing is posted
        // until playWebP has stored an ImageView.
        if (effectContainer != null && webpView instanceof View) {
            new Handler(Looper.getMainLooper()).post(() -> stopWebP());
        }
    }

    /**
     * 安排延迟完成
     */
    public final void scheduleDelayedFinish(EffectTask task) {
        // Starts a new plain thread for each call. The main Handler cannot be used here because
        // waitAndFinish sleeps.
        new Thread(() -> waitAndFinish(task)).start();
    }

    /**
     * 停止所有特效
     */
    public void stopAll() {
        Logger.debug("Stopping all effects");

        try {
            // Drops queued tasks without reporting them, and the task already being dispatched is
            // unaffected. Only the VAP view is stopped here; SVGA and WebP views are left alone.
            taskQueue.clear();

            if (vapView instanceof AnimView) {
                AnimView animView = (AnimView) vapView;

                // stopPlay runs on the calling thread, then stopVapView posts removal for the same
                // view, which it captures before vapView is set to null on the next lines.
                animView.stopPlay();
                stopVapView();

                Logger.info(NPStringFog.decode(""));

                vapView = null;

                effectViews.remove("");
            }
        } catch (Exception e) {
            Logger.exception("Exception stopping effects", e);
        }
    }

    public void stopAllEffects() {
        stopAll();
    }

    /**
     * 停止特定特效
     *
     * @param taskId 特效任务ID
     */
    public void stopEffect(String taskId) {
        // taskId is used only in log lines. Every active effect of each kind is stopped, whichever
        // task it belongs to.
        Logger.warn(NPStringFog.decode("") + taskId + NPStringFog.decode("") + Thread.currentThread().getName());

        try {
            boolean stopped = false;

            if (svgaView instanceof SVGAImageView) {
                SVGAImageView imageView = (SVGAImageView) svgaView;

                if (imageView.isAnimating()) {
                    Logger.warn(NPStringFog.decode(""));

                    stopped = true;

                    // 确保在主线程中执行UI操作
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        imageView.stopAnimation();
                        imageView.clear();
                    } else {
                        // 异步调用到主线程
                        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                            imageView.stopAnimation();
                            imageView.clear();
                        });
                    }

                    // 清理SVGA视图，防止重复播放
                    clearSvgaView();
                }
            }

            // Any real WebP ImageView counts as stopped, whether or not it is playing; the
            // placeholder Object does not count.
            if (webpView instanceof View) {
                Logger.warn(NPStringFog.decode(""));

                // 清理WebP视图，防止重复播放
                clearWebPView();

                stopped = true;
            }

            // vapView is an AnimView from init onward unless stopAll or dispose has cleared it, so
            // this branch usually runs even when no VAP task has played.
            if (vapView instanceof AnimView) {
                Logger.warn(NPStringFog.decode(""));

                AnimView animView = (AnimView) vapView;

                // 确保在主线程中执行UI操作
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    try {
                        Logger.warn(NPStringFog.decode(""));

                        animView.stopPlay();

                        Logger.warn(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                    }
                } else {
                    // 异步调用到主线程
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (animView != null) {
                                    Logger.warn(NPStringFog.decode(""));

                                    animView.stopPlay();

                                    Logger.warn(NPStringFog.decode(""));
                                }
                            } catch (Exception e) {
                                Logger.exception(NPStringFog.decode(""), e);
                            }
                        }
                    });
                }

                // 完全分离VAP视图，防止重复播放
                detachVapView();

                stopped = true;
            }

            if (stopped) {
                Logger.warn(NPStringFog.decode("") + taskId);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.exception("Exception stopping effect: " + taskId, e);
        }
    }

    /**
     * 设置Activity上下文
     *
     * @param activity 当前Activity
     */
    public void setActivity(Activity activity) {
        // Stores the activity as given, null included.
        Logger.info(NPStringFog.decode("") + (activity != null ? activity.getClass().getName() : "null"));

        this.activity = activity;
    }

    public void attachActivity(Activity activity) {
        setActivity(activity);
    }

    /**
     * 将特效容器绑定到播放器视图（内部调用attachContainer）
     */
    public final void attachToPlayerView() {
        // Reads the private field currentVideoView of PlayerManager by reflection, then calls its
        // public getView method. The container is attached only when that method returns a
        // ViewGroup; a missing field or method, or a failed call, is logged and nothing is
        // attached.
        try {
            // 通过临时取出的播放器View绑定特效容器
            PlayerManager playerManager = PlayerManager.getInstance();

            if (null != playerManager) {
                java.lang.reflect.Field field = playerManager.getClass().getDeclaredField("currentVideoView");

                field.setAccessible(true);

                Object videoView = field.get(playerManager);

                if (null == videoView) {
                    Logger.warn(NPStringFog.decode(""));

                    return;
                } else {
                    Logger.info(NPStringFog.decode(""));

                    java.lang.reflect.Method getViewMethod = videoView.getClass().getMethod("getView");

                    View playerView = (View) getViewMethod.invoke(videoView);

                    if (playerView instanceof ViewGroup) {
                        attachContainer((ViewGroup) playerView);
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }
    }

    /**
     * 将特效容器绑定到指定的父容器
     *
     * @param parentView 外部传入的父容器（避免反射）
     */
    public void attachContainer(ViewGroup parentView) {
        // Decides by the container's current parent. With none, it is attached. Under a different
        // parent, it is moved to the new one. Under the same parent with a window token, nothing
        // is done. Under the same parent without a token, it is removed and re-added so it goes
        // through attachment again.
        try {
            Logger.info(NPStringFog.decode(""));
            Logger.info(NPStringFog.decode("") + (parentView != null ? parentView.getClass().getName() : "null"));
            Logger.info(NPStringFog.decode("") + (parentView != null ? parentView.getChildCount() : 0));

            if (null != effectContainer && null != parentView) {
                ViewParent containerParent = effectContainer.getParent();

                if (null == containerParent) {
                    Logger.info(NPStringFog.decode(""));
                } else if (containerParent != parentView) {
                    Logger.info(NPStringFog.decode(""));
                    Logger.info(NPStringFog.decode("") + containerParent.getClass().getName());
                    Logger.info(NPStringFog.decode("") + parentView.getClass().getName());

                    if (containerParent instanceof ViewGroup) {
                        ((ViewGroup) containerParent).removeView(effectContainer);

                        Logger.info(NPStringFog.decode(""));
                    }
                } else {
                    boolean hasWindowToken = effectContainer.getWindowToken() != null;

                    Logger.info(NPStringFog.decode("") + hasWindowToken);

                    if (hasWindowToken) {
                        Logger.info(NPStringFog.decode(""));

                        return;
                    }

                    Logger.warn(NPStringFog.decode(""));

                    if (containerParent instanceof ViewGroup) {
                        ((ViewGroup) containerParent).removeView(effectContainer);
                    }
                }

                // Before adding, the background is made transparent and the params reset to
                // MATCH_PARENT, so the overlay covers the parent without hiding the video beneath.
                effectContainer.setBackgroundColor(Color.TRANSPARENT);
                effectContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                Logger.info(NPStringFog.decode(""));

                parentView.addView(effectContainer);

                Logger.info(NPStringFog.decode("") + parentView.getChildCount());

                effectContainer.requestLayout();
                parentView.requestLayout();

                Logger.info(NPStringFog.decode("") + effectContainer.isAttachedToWindow() + ", windowToken: " + (effectContainer.getWindowToken()
                                                    != null) +
                                                    NPStringFog.decode("") + effectContainer.getWidth() + "" + effectContainer.getHeight());
            } else {
                // Reached when the container or the parent is null; nothing is changed.
                Logger.warn(NPStringFog.decode("") + effectContainer + ", parentView: " + parentView);
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }
    }

    /**
     * 将特效容器绑定到播放器布局容器
     */
    public void attachToLayoutContainer(ViewGroup parentView) {
        attachContainer(parentView);
    }

    /**
     * 创建独立的特效容器
     */
    public final void createContainer() {
        // Each call replaces effectContainer with a new FrameLayout and does not detach the
        // previous one. Exceptions are logged, and the old value remains in the field.
        try {
            Logger.info(NPStringFog.decode(""));

            effectContainer = new FrameLayout(context);

            effectContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }

    }

    /**
     * 将特效容器从父容器移除，并清理其中的所有子View
     */
    public final void clearContainer() {
        // Posted to the main thread. It detaches the container, empties it and resets its params,
        // but keeps the same container object so later tasks can reuse it.
        if (null != effectContainer) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info(NPStringFog.decode(""));

                        // 从父容器中移除
                        if (effectContainer.getParent() != null) {
                            ((ViewGroup) effectContainer.getParent()).removeView(effectContainer);
                            Logger.info(NPStringFog.decode(""));
                        }

                        // 移除容器中的所有子View
                        effectContainer.removeAllViews();
                        Logger.info(NPStringFog.decode(""));

                        // 重置布局参数
                        effectContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        Logger.info(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.exception(NPStringFog.decode(""), e);
                    }

                }
            });
        }
    }

    /**
     * tryInitialize in BaseManager gates a second initialization, which returns 4 here without
     * touching anything. The context is set before the view builders that need it, and the worker
     * starts last so no task is dispatched before the views exist. Each create step catches its
     * own exceptions, so their failures still return 0; 1 comes only from an exception that
     * escapes, such as one from startTaskProcessor.
     */
    public int init(Context context) {
        if (!tryInitialize()) {
            return 4;
        }

        this.context = context;

        try {
            createContainer();

            createSvgaView();

            createVapView();

            registerPlaceholder();

            startTaskProcessor();

            Logger.info("EffectManager initialized");

            return 0;
        } catch (Exception e) {
            Logger.exception("Exception initializing EffectManager", e);
            return 1;
        }
    }

    /**
     * 检查Fresco是否已初始化
     */
    public final boolean isFrescoInitialized() {
        // Calls FrescoHelper.hasBeenInitialized through reflection. Any failure, including a
        // missing method or a null result that fails unboxing, returns false.
        try {
            // 尝试调用FrescoHelper的静态方法来检查初始化状态
            Method hasBeenInitializedMethod = FrescoHelper.class.getMethod("hasBeenInitialized");

            boolean isInitialized = (Boolean) hasBeenInitializedMethod.invoke(null);

            Logger.debug(NPStringFog.decode("") + isInitialized);

            return isInitialized;
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
            return false;
        }
    }

    /**
     * 初始化Fresco库
     */
    public final void initFresco() {
        // Calls FrescoHelper.initialize(Context) through reflection. A failure is only logged, so
        // registerPlaceholder continues either way.
        try {
            // 尝试调用FrescoHelper的静态初始化方法
            Method initializeMethod = FrescoHelper.class.getMethod("initialize", Context.class);

            initializeMethod.invoke(null, context);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 确保Fresco已初始化，并创建WebP占位对象
     */
    public final void registerPlaceholder() {
        // Fresco setup is tried only when a context is set. Every path, including the catch,
        // leaves webpView as a fresh placeholder Object, so WebP cleanup does nothing until a real
        // view is stored.
        try {
            if (context != null) {
                // 确保Fresco已初始化
                if (!isFrescoInitialized()) {
                    Logger.warn(NPStringFog.decode(""));

                    initFresco();
                }

                // 创建占位对象
                webpView = new Object();
                effectViews.put("", webpView);

                Logger.debug(NPStringFog.decode(""));
            } else {
                Logger.error(NPStringFog.decode(""));

                webpView = new Object();
                effectViews.put("", webpView);
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
            webpView = new Object();
            effectViews.put("", webpView);
        }
    }

    /**
     * 创建SVGA视图
     */
    public final void createSvgaView() {
        // With no context, or if construction throws, svgaView becomes a placeholder Object.
        // playSvga then takes the delayed-finish path, and the stop methods skip it.
        try {
            if (context != null) {
                svgaView = new SVGAImageView(context);
                effectViews.put("", svgaView);
                Logger.debug(NPStringFog.decode(""));
            } else {
                Logger.error(NPStringFog.decode(""));

                svgaView = new Object();
                effectViews.put("", svgaView);
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
            svgaView = new Object();
            effectViews.put("", svgaView);
        }
    }

    /**
     * 初始化VAP播放器
     */
    public final void createVapView() {
        // This view is never added to the container here. Each VAP task builds its own AnimView in
        // playVapView, so this instance only matters to stopAll and stopEffect until the first VAP
        // task runs.
        try {
            // 创建VAP播放器实例
            AnimView animView = new AnimView(context);

            // 设置基本属性
            animView.setScaleType(ScaleType.CENTER_CROP);

            // 计算实际屏幕尺寸
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);

            animView.setLayoutParams(params);
            Logger.info(NPStringFog.decode("") + screenWidth + "" + screenHeight);

            vapView = animView;
            effectViews.put("", animView);

            Logger.info("VAP-DEBUG: VAP player initialized with CENTER_CROP scale type");
        } catch (Exception e) {
            Logger.exception("Failed to initialize VAP player", e);
        }
    }

    /**
     * The order matters. stopAll clears the queue and stops VAP, clearContainer posts the detach,
     * and shutdownNow interrupts taskLoop. The maps and view fields are cleared afterwards.
     * context and effectContainer are kept, so the posted clearContainer can still reach the
     * container.
     */
    public void dispose() {
        Logger.info("Disposing EffectManager");

        try {
            stopAll();

            // 清理效果容器中的所有子View
            clearContainer();

            // 关闭处理器
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }

            // 清理资源
            effectViews.clear();
            taskQueue.clear();

            svgaView = null;
            vapView = null;
            webpView = null;

            Logger.info("EffectManager disposed");
        } catch (Exception e) {
            Logger.exception("Exception disposing EffectManager", e);
        }

        // Outside the try, so the initialized flag is reset even if teardown threw, which lets
        // init run again.
        initialized.set(false);
    }

    public void release() {
        // An alias that runs the full dispose sequence.
        dispose();
    }
}
