/*
 * Renders a parsed SVGA animation for one effect task into the manager's effect container and ties
 * the end of the task to the end of the animation. The parser calls onComplete or onError.
 * onComplete posts renderAnimation to the main looper, which replaces the container's contents
 * with the view, applies loops, scale mode and per-character hidden keys, starts playback, and
 * attaches a PlaybackCallbackAdapter. Any failure, whether in parsing or in rendering, ends in
 * EffectManager.failTaskWithMessage. It matches FallbackLoadListener except that it also sets the
 * scale type from the task.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import obfuse.NPStringFog;

import model.EffectTask;

import player.EffectManager;

/**
 * SVGA加载监听器
 * 
 * 处理SVGA文件加载完成后的渲染和播放控制：
 * - 布局配置：全屏布局适配
 * - 缩放处理：CenterCrop或FitCenter模式
 * - 动态实体：按字符拆分任务文本后逐个写入
 * - 播放回调：播放结束后完成任务
 */
public class SvgaLoadListener implements SVGAParser.ParseCompletion {
    /** 特效管理器引用 */
    final EffectManager manager;
    /** SVGA渲染视图 */
    private final SVGAImageView view;
    /** 当前特效任务 */
    private final EffectTask task;

    /**
     * 构造函数
     * 
     * @param manager 特效管理器
     * @param view SVGA渲染视图
     * @param task 特效任务
     */
    public SvgaLoadListener(EffectManager manager, SVGAImageView view, EffectTask task) {
        // manager stays package-private so PlaybackCallbackAdapter can reach it through
        // loader.manager.
        this.manager = manager;
        this.view = view;
        this.task = task;
    }

    /**
     * SVGA加载失败回调：记录日志并标记任务失败
     */
    @Override
    public void onError() {
        Logger.warn(NPStringFog.decode("") + task.getSource());
        EffectManager.failTaskWithMessage(manager, task, "");
    }

    /**
     * SVGA文件加载成功回调 - 异步渲染处理
     * 
     * 在主线程执行UI操作：
     * - 配置FrameLayout布局为全屏
     * - 清空旧的特效视图并添加新视图
     * - 配置循环播放和缩放模式
     * - 写入动态实体
     * - 启动动画播放
     * 
     * @param videoItem SVGA视频实体
     */
    @Override
    public void onComplete(SVGAVideoEntity videoItem) {
        // Posting to the main looper keeps every view change on the UI thread, whichever thread
        // delivers this callback.
        new Handler(Looper.getMainLooper()).post(() -> renderAnimation(view, task, videoItem));
    }

    /**
     * 渲染SVGA动画到特效容器
     * 
     * @param view SVGA渲染视图
     * @param task 特效任务
     * @param videoItem SVGA视频实体
     */
    public final void renderAnimation(SVGAImageView view, EffectTask task, SVGAVideoEntity videoItem) {
        try {
            // 🎭 创建FrameLayout布局，全屏显示
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );
            // The container is cleared before the view is added, which also detaches this view if
            // it was already there. If the view sits in some other parent, addView throws and the
            // catch below fails the task.
            view.setLayoutParams(params);
            
            // 🎭 清空旧的特效视图，确保只显示一个SVGA
            EffectManager.getEffectContainer(manager).removeAllViews();
            
            // 🎭 添加到特效容器（自动全屏）
            EffectManager.getEffectContainer(manager).addView(view);
            Logger.info(NPStringFog.decode(""));
            
            view.setLoops(task.getLoops());
            Logger.info(NPStringFog.decode("") + task.getLoops());
            
            // 🎯 根据缩放模式设置缩放
            if (task.isCenterCrop()) {
                // CENTER_CROP fills the view and may cut off the edges, while the FIT_CENTER
                // branch shows the whole frame and may leave empty margins.
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.info(NPStringFog.decode(""));
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Logger.info(NPStringFog.decode(""));
            }
            
            // 🎁 创建动态实体
            SVGADynamicEntity dynamicItem = new SVGADynamicEntity();
            
            String giftCount = task.getText();
            if (giftCount != null && !giftCount.trim().isEmpty()) {
                // One string per character. The count logged below is the array length, blank
                // entries included.
                String[] digits = giftCount.split("");

                
                // 🎯 逐个写入非空字符
                for (int i = 0; i < digits.length; i++) {
                    String digit = digits[i].trim();
                    if (!digit.isEmpty()) {
                        // Each non-blank character is passed as a key to setHidden(true, ...),
                        // which marks that key hidden in the drawable built below.
                        dynamicItem.setHidden(true,digit);
                        Logger.info("" + digit);
                    }

                }
                Logger.info(NPStringFog.decode("") + digits.length + NPStringFog.decode(""));
            }
            
            view.setImageDrawable(new SVGADrawable(videoItem,dynamicItem));
            view.startAnimation();

            Logger.info(NPStringFog.decode("") + task.getId());
            view.setCallback(new PlaybackCallbackAdapter(this, task));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            // The concatenation turns a null exception message into the text null.
            EffectManager.failTaskWithMessage(manager, task, "" + e.getMessage());
        }
    }

}
