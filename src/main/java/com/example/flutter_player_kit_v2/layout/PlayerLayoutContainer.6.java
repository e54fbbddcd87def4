package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.log.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import obfuse.NPStringFog;
import app.player.ChannelManager;
import app.player.PlayerManager;
import app.player.PrivateChatController;

/**
 * 播放器布局容器
 */
public class PlayerLayoutContainer extends FrameLayout {

    public FrameLayout mainContainer;
    public FrameLayout rightContainer;
    public ImageView primaryImageView;
    public ImageView secondaryImageView;
    public String layoutTag;
    public int layoutMode;
    public AnimatorSet switchAnimator;
    public boolean pkActive = false;
    public double baseSize = 0.0;
    public double pendingHeight = 0.0;
    public double marginTop = 0.0;
    public double rightInset = 0.0;
    public boolean dragging = false;
    public volatile boolean smallWindowShown = false;
    public volatile boolean privateChatActive = false;
    public volatile boolean layoutPending = false;
    public float touchStartX = 0.0F;
    public float touchStartY = 0.0F;
    public float aspectRatio = -1.0F;

    public void applyVideoLayout() {
        Logger.info("");
        Logger.info(smallWindowShown + "" + privateChatActive);

        if (!privateChatActive) {
            Logger.warn(NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
            }
            return;
        }

        // 连麦中，显示小窗
        // 先检查并确保子窗口尺寸已正确应用
        int actualWidth = rightContainer.getWidth();
        int actualHeight = rightContainer.getHeight();
        int expectedWidth = (int) baseSize;
        int expectedHeight = (int) pendingHeight;

        // 期望尺寸无效时隐藏小窗
        if (expectedWidth <= 0 || expectedHeight <= 0) {
            Logger.warn(NPStringFog.decode("") + expectedWidth + "" + expectedHeight + "");
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            return;
        }

        // 如果实际尺寸与期望尺寸不一致，需要先应用尺寸
        boolean sizeMismatch = Math.abs(actualWidth - expectedWidth) > 1 || Math.abs(actualHeight - expectedHeight) > 1;

        if (sizeMismatch) {
            Logger.info("" + actualWidth + "" + actualHeight + NPStringFog.decode("") + expectedWidth + "" + expectedHeight);

            // 先隐藏子窗口，等待布局完成后再显示
            Logger.info(NPStringFog.decode(""));
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);

            // 使用 ViewTreeObserver 等待布局完成
            ViewTreeObserver viewTreeObserver = rightContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public int retryCount = 0;
                    private static final int MAX_RETRY = 5; // 最多重试5次

                    // 播放中且主流容器 alpha 未恢复时，恢复为 1 并触发首帧处理
                    public final void restoreMainSlotAlpha() {
                        try {
                            PlayerManager playerManager = PlayerManager.getInstance();
                            if (playerManager == null || playerManager.getPlayState() != 7) {
                                return;
                            }

                            VideoViewManager videoViewManager = VideoViewManager.getInstance();
                            if (videoViewManager == null) {
                                return;
                            }

                            VideoViewSlot publicSlot = videoViewManager.getMainSlot();
                            if (publicSlot == null || !publicSlot.isVisible2()
                                    || PlayerLayoutContainer.getContainerFrame(PlayerLayoutContainer.this).getVisibility() != View.VISIBLE) {
                                return;
                            }

                            float containerAlpha = publicSlot.getContainer().getAlpha();
                            if (containerAlpha < 1f) {
                                Logger.info("" + containerAlpha + NPStringFog.decode(""));
                                publicSlot.setContainerAlpha(1f);
                                publicSlot.onFirstFrameReceived2();
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode("") + e.getMessage());
                        }
                    }

                    @Override
                    public void onGlobalLayout() {
                        // 检查布局是否完成（尺寸是否正确）
                        int currentWidth = PlayerLayoutContainer.getContainerFrame(PlayerLayoutContainer.this).getWidth();
                        int currentHeight = PlayerLayoutContainer.getContainerFrame(PlayerLayoutContainer.this).getHeight();
                        boolean sizeCorrect = Math.abs(currentWidth - expectedWidth) <= 1 && Math.abs(currentHeight - expectedHeight) <= 1;

                        Logger.info("" + currentWidth + "" + currentHeight +
                              NPStringFog.decode("") + expectedWidth + "" + expectedHeight +
                              NPStringFog.decode("") + sizeCorrect + NPStringFog.decode("") + retryCount);

                        // 如果尺寸不正确且未达到最大重试次数，继续等待下一次布局
                        if (!sizeCorrect && retryCount < MAX_RETRY) {
                            retryCount++;
                            Logger.debug(NPStringFog.decode(""));
                            return;
                        }

                        // 移除监听器，避免重复回调
                        ViewTreeObserver vto = PlayerLayoutContainer.getContainerFrame(PlayerLayoutContainer.this).getViewTreeObserver();
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }

                        if (sizeCorrect) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }

                        // 布局完成，重新应用布局
                        applyVideoLayout();

                        // 延迟 100ms 检查主流容器 alpha
                        PlayerLayoutContainer.getContainerFrame(PlayerLayoutContainer.this)
                                .postDelayed(() -> restoreMainSlotAlpha(), 100L);
                    }
                });

                // 请求布局以触发 ViewTreeObserver
                rightContainer.requestLayout();
                return; // 等待布局完成，不继续执行后续代码
            }
        }

        // 检查小窗是否已有带标记的子视图
        boolean childJavaView = false;
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();

            if (tag != null && "".equals(tag)) {
                childJavaView = true;
                break;
            }
        }

        // 小窗已经显示过且有子视图，只恢复 alpha 和可见性，不重新添加视图
        if (smallWindowShown && childJavaView && rightContainer.getVisibility() == View.VISIBLE) {
            Logger.debug(NPStringFog.decode(""));
            Logger.info("" + smallWindowShown + "" + childJavaView +
                  "" + rightContainer.getVisibility());

            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }

                int playState = playerManager.getPlayState();
                Logger.info("" + playState);

                // 只在播放状态为 7 时继续
                if (playState != 7) {
                    Logger.debug(NPStringFog.decode(""));
                    return;
                }

                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }

                VideoViewSlot publicSlot = videoViewManager.getMainSlot();

                Logger.info("" + (publicSlot != null ? publicSlot.getSlotId() : ""));

                // 检查 publicSlot 是否有效
                if (publicSlot == null || !publicSlot.isVisible2() || rightContainer.getVisibility() != View.VISIBLE) {
                    Logger.warn(NPStringFog.decode("") + (publicSlot != null ? "" : "") +
                          "" + (publicSlot != null ? publicSlot.isVisible2() : "") +
                          "" + rightContainer.getVisibility());
                    return;
                }

                float rightContainerAlpha = rightContainer.getAlpha();
                float containerAlpha = publicSlot.getContainer().getAlpha();
                Logger.info("" + rightContainerAlpha +
                      NPStringFog.decode("") + containerAlpha);

                // 如果容器或小窗 alpha 小于 1，恢复为 1 并触发首帧处理
                if (containerAlpha < 1f || rightContainerAlpha < 1f) {
                    Logger.info("" + containerAlpha + "" +
                          (rightContainerAlpha < 1f ? NPStringFog.decode("") + rightContainerAlpha + "" : ""));

                    publicSlot.setContainerAlpha(1f);
                    if (rightContainerAlpha < 1f) {
                        rightContainer.setAlpha(1f);
                        Logger.info("" + rightContainerAlpha + "");
                    }
                    publicSlot.onFirstFrameReceived2();
                } else {
                    Logger.info(NPStringFog.decode(""));
                }

                // 副流已收到第一帧时，确保其容器和 TextureView 可见
                try {
                    VideoViewSlot subSlot = videoViewManager.getSubSlot();
                    if (subSlot == null || !subSlot.hasFirstFrame2() || !subSlot.isVisible2()) {
                        return;
                    }
                    float subContainerAlpha = subSlot.getContainer().getAlpha();
                    View tv = subSlot.ensureAndGetTextureView();
                    if (tv == null) {
                        return;
                    }
                    int tvVis = tv.getVisibility();
                    float tvAlpha = tv.getAlpha();
                    Logger.info("" + subContainerAlpha +
                          NPStringFog.decode("") + tvVis + "" + tvAlpha);

                    String restoreSuffix = NPStringFog.decode("");
                    boolean restored = false;
                    if (subContainerAlpha < 1f) {
                        Logger.warn("" + subContainerAlpha + restoreSuffix);
                        subSlot.setContainerAlpha(1f);
                        restored = true;
                    }
                    if (tvVis != View.VISIBLE) {
                        Logger.warn("");
                        tv.setVisibility(View.VISIBLE);
                        restored = true;
                    }
                    if (tvAlpha < 1f) {
                        Logger.warn("" + tvAlpha + restoreSuffix);
                        tv.setAlpha(1f);
                        restored = true;
                    }
                    if (restored) {
                        // 触发重新布局和重绘
                        tv.requestLayout();
                        tv.invalidate();
                        Logger.info(NPStringFog.decode(""));
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage());
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            return; // 已经显示过，不需要重新添加视图
        }

        // 标记为已显示但没有子视图时，重置状态
        if (smallWindowShown && !childJavaView) {
            Logger.warn(NPStringFog.decode(""));
            smallWindowShown = false;
        }

        // 首次显示或需要重新初始化
        try {
            Logger.info("" + actualWidth + "" + actualHeight + "");
            Logger.info("");
            Logger.info("" + rightContainer.getLayoutParams().width + "" + rightContainer.getLayoutParams().height);
            Logger.info("" + rightContainer.getWidth() + "" + rightContainer.getHeight());
            Logger.info(NPStringFog.decode("") + rightContainer.getVisibility());
            Logger.info(NPStringFog.decode("") + rightContainer.getAlpha());
            Logger.info(NPStringFog.decode("") + rightContainer.getChildCount());

            PrivateChatController privateChatController = PrivateChatController.getInstance();
            ChannelManager channelManager;
            boolean primary;
            if (privateChatController != null && (channelManager = privateChatController.getChannelManager()) != null) {
                primary = channelManager.isPrimary();
            } else {
                primary = true;
            }
            Logger.info(NPStringFog.decode("") + (primary ? "" : ""));

            // 计算目标位置，位置不对时重置布局参数
            final int parentWidth = getWidth();
            boolean waitForLayout = false;
            if (parentWidth > 0 && rightContainer != null && baseSize > 0 && pendingHeight > 0) {
                int leftMargin = (int) (parentWidth - baseSize - rightInset);
                int topMargin = (int) marginTop;

                ViewGroup.LayoutParams layoutParams = rightContainer.getLayoutParams();
                FrameLayout.LayoutParams rightParams;
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    rightParams = (FrameLayout.LayoutParams) layoutParams;
                } else {
                    rightParams = new FrameLayout.LayoutParams((int) baseSize, (int) pendingHeight);
                }
                // 检查位置是否变化
                boolean paramsChanged = rightParams.leftMargin != leftMargin || rightParams.topMargin != topMargin;

                float currentTx = rightContainer.getTranslationX();
                float currentTy = rightContainer.getTranslationY();

                float currentViewX = rightContainer.getX();
                float currentViewY = rightContainer.getY();

                Logger.info("");
                Logger.info(NPStringFog.decode("") + rightParams.leftMargin + "" + rightParams.topMargin);
                Logger.info(NPStringFog.decode("") + leftMargin + "" + topMargin);
                Logger.info(NPStringFog.decode("") + currentTx + "" + currentTy);
                Logger.info(NPStringFog.decode("") + currentViewX + "" + currentViewY);

                boolean viewPositionNeedsFix = Math.abs(currentViewX - leftMargin) > 1 || Math.abs(currentViewY - topMargin) > 1;

                // 如果位置不对，需要重置
                if (paramsChanged || viewPositionNeedsFix) {
                    Logger.warn(NPStringFog.decode(""));
                    Logger.warn(NPStringFog.decode("") + currentViewX + "" + currentViewY +
                          NPStringFog.decode("") + leftMargin + "" + topMargin +
                          NPStringFog.decode("") + (baseSize > 0 ? "" : ""));

                    rightParams.width = (int) baseSize;
                    rightParams.height = (int) pendingHeight;
                    rightParams.leftMargin = leftMargin;
                    rightParams.topMargin = topMargin;
                    rightParams.rightMargin = 0;
                    rightParams.bottomMargin = 0;
                    rightParams.gravity = Gravity.TOP | Gravity.START;

                    // 清除所有可能影响位置的属性
                    rightContainer.setTranslationX(0);
                    rightContainer.setTranslationY(0);

                    rightContainer.setLayoutParams(rightParams);
                    // 触发重新布局
                    rightContainer.requestLayout();

                    Logger.info(NPStringFog.decode("") + leftMargin + "" + topMargin);
                    waitForLayout = true;
                } else {
                    Logger.debug(NPStringFog.decode("") + rightParams.leftMargin + "" + rightParams.topMargin + "");
                }
            }

            Runnable showRunnable = () -> showPrivateChatContainer(primary);

            // 如果布局参数被重置，需要等待布局完成
            if (waitForLayout) {
                Logger.info("");
                rightContainer.post(showRunnable);
            } else {
                showRunnable.run();
            }

        } catch (Exception e) {
            smallWindowShown = false;
            Logger.error(NPStringFog.decode("") + e.getMessage());
            e.printStackTrace();
        }
    }
}
