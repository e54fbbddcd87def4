/*
 * Turns the outcome of an SVGA parse for one effect task into either playback or a task failure.
 * On success, the parsed entity is posted to the main looper. There, renderAnimation swaps this
 * view into the manager's effect container, applies the task's loop count and per-character hidden
 * keys, and starts the animation. It then attaches a FallbackPlaybackCallback that finishes the
 * task when the animation completes. A parse error, or any exception thrown while rendering,
 * reports the task through EffectManager.failTaskWithMessage instead. The view's scale type is
 * left as it already is.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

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
 * 降级加载监听器
 * 
 * - 加载成功：全屏渲染并播放（不设置缩放模式）
 * - 加载失败：记录警告日志，调用EffectManager.failTaskWithMessage()
 */
public class FallbackLoadListener implements SVGAParser.ParseCompletion{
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
    public FallbackLoadListener(EffectManager manager, SVGAImageView view, EffectTask task){
        // manager is package-private rather than private because FallbackPlaybackCallback reads it
        // as loader.manager to finish the task.
        this.manager = manager;
        this.view = view;
        this.task = task;
    }

    /**
     * Must run on the main thread because it changes the view hierarchy, which is why onComplete
     * posts it there.
     */
    private void renderAnimation(SVGAImageView view, EffectTask task, SVGAVideoEntity videoItem) {
        try {
            // 🎭 创建FrameLayout布局，全屏显示
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            // MATCH_PARENT in both directions makes the view fill the effect container.
            view.setLayoutParams(params);

            // 🎭 清空旧的特效视图，确保只显示一个SVGA
            EffectManager.getEffectContainer(manager).removeAllViews();

            // 🎭 添加到特效容器（自动全屏）
            EffectManager.getEffectContainer(manager).addView(view);
            Logger.info(NPStringFog.decode(""));

            view.setLoops(task.getLoops());
            Logger.info(NPStringFog.decode("") + task.getLoops());

            // 🎁 创建动态实体
            SVGADynamicEntity dynamicItem = new SVGADynamicEntity();

            String giftCount = task.getText();
            if (giftCount != null && !giftCount.trim().isEmpty()) {
                // Splitting on the empty pattern gives one string per character. Blanks trim to
                // empty and are skipped, so for the text "1 2" only the keys 1 and 2 are marked
                // hidden.
                String[] digits = giftCount.split("");


                // 🎯 逐个写入非空字符
                for (int i = 0; i < digits.length; i++) {
                    String digit = digits[i].trim();
                    if (!digit.isEmpty()) {
                        dynamicItem.setHidden(true,digit);
                        Logger.info("" + digit);
                    }

                }
                Logger.info(NPStringFog.decode("") + digits.length + NPStringFog.decode(""));
            }

            view.setImageDrawable(new SVGADrawable(videoItem,dynamicItem));
            view.startAnimation();

            Logger.info(NPStringFog.decode("") + task.getId());
            view.setCallback(new FallbackPlaybackCallback(this, task));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            // The concatenation turns a null exception message into the text null instead of
            // passing null on.
            EffectManager.failTaskWithMessage(manager, task, "" + e.getMessage());
        }
    }

    /**
     * SVGA文件加载失败回调
     * 
     * - 记录日志
     * - 标记任务失败
     */
    @Override
    public void onError() {
        // SVGA 文件下载或解析失败
        // 静默处理，记录日志
        Logger.warn(NPStringFog.decode("") + task.getSource());
        EffectManager.failTaskWithMessage(manager, task, "");
    }

    /**
     * SVGA文件加载成功回调
     * 
     * @param videoItem SVGA视频实体
     */
    @Override
    public void onComplete(SVGAVideoEntity videoItem) {
        // 文件加载成功，在主线程播放动画
        new Handler(Looper.getMainLooper()).post(() -> renderAnimation(view, task, videoItem));
    }
}
