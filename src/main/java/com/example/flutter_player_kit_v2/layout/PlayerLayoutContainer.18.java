package com.example.flutter_player_kit_v2.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;

import obfuse.NPStringFog;

/**
 * 自定义播放器布局容器 - 负责处理所有布局相关的功能
 */
public class PlayerLayoutContainer extends FrameLayout {

    public static PlayerLayoutContainer instance;

    // 布局模式常量
    public enum LayoutMode {
        SINGLE,         // 单人模式
        PK_DUAL,        // PK双人模式
        PRIVATE_CHAT    // 私聊模式
    }

    // 容器组件
    public FrameLayout leftPkContainer;
    public FrameLayout rightPkContainer;

    // 私聊固定头像相关属性（左侧大窗口）
    public ImageView bigAvatar;
    public ImageView smallAvatar;
    public TextView bigName;

    public String currentLabel;
    public int playerCount;

    // 当前布局状态
    public LayoutMode currentLayoutMode = LayoutMode.SINGLE;
    public double pkTop = 0.0;
    public double pkHeight = 0.0;
    public boolean pkActive = false;
    public double baseSize = 0.0;
    public Runnable pendingRunnable = null;
    public Runnable delayedRunnable = null;

    /**
     * 强制设置 PK 左右容器大小，并让容器中的子视图填满容器
     *
     * @param totalW 容器宽度（px）
     * @param totalH 容器高度（px）
     */
    public final void applyPkLayoutSize(int totalW, int totalH) {
        if (currentLayoutMode != LayoutMode.PK_DUAL) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u5ef6\u8fdf\u9a8c\u8bc1\u8df3\u8fc7\uff1a\u5f53\u524d\u6a21\u5f0f\u5df2\u4e0d\u662fPK_DUAL\uff0c\u5f53\u524d\u6a21\u5f0f=" + currentLayoutMode);
            return;
        }
        Logger.info("");
        String suffix = NPStringFog.decode("");

        // 让左侧容器中的所有子视图填满容器
        for (int i = 0; i < leftPkContainer.getChildCount(); i++) {
            View childView = leftPkContainer.getChildAt(i);
            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            if (lp != null && (lp.width != -1 || lp.height != -1)) {
                lp.width = -1;
                lp.height = -1;
                childView.setLayoutParams(lp);
                Logger.warn("" + i + suffix);
            }
        }

        // 让右侧容器中的所有子视图填满容器
        for (int i = 0; i < rightPkContainer.getChildCount(); i++) {
            View childView = rightPkContainer.getChildAt(i);
            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            if (lp != null && (lp.width != -1 || lp.height != -1)) {
                lp.width = -1;
                lp.height = -1;
                childView.setLayoutParams(lp);
                Logger.warn("" + i + suffix);
            }
        }

        // 强制设置左右容器大小
        ViewGroup.LayoutParams lLP = leftPkContainer.getLayoutParams();
        if (lLP.width != totalW || lLP.height != totalH) {
            lLP.width = totalW;
            lLP.height = totalH;
            leftPkContainer.setLayoutParams(lLP);
            leftPkContainer.requestLayout();
            Logger.warn("" + totalW + "" + totalH);
        }

        ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
        if (rLP.width != totalW || rLP.height != totalH) {
            rLP.width = totalW;
            rLP.height = totalH;
            rightPkContainer.setLayoutParams(rLP);
            rightPkContainer.requestLayout();
            Logger.warn("" + totalW + "" + totalH);
        }
    }


    /**
     * 将播放器视图分配到PK容器中
     * @param playerViews 播放器视图数组（1个用于单人模式，2个用于PK/私聊模式）
     * @param layoutMode 布局模式（SINGLE=单人, PK_DUAL/PRIVATE_CHAT=双窗口）
     */
    public void assignViewsToPkContainers(View[] playerViews, LayoutMode layoutMode) {
        Logger.info("PlayerLayoutContainer \ud83c\udfaf \u5f00\u59cb\u5206\u914d\u89c6\u56fe\u69fd\u4f4d\u5230PK\u5bb9\u5668");
        
        // 记录头像与名字视图是否已存在
        boolean leftContainerHasAvatar = bigAvatar != null;
        boolean rightContainerHasAvatar = smallAvatar != null;
        boolean leftContainerHasName = bigName != null;
        
        // 判断是否需要重新附加视图（避免重复添加导致Surface销毁）
        boolean needReattachLeft = true;
        boolean needReattachRight = true;
        
        // 检查左侧容器：如果已经有播放器视图且就是传入的第一个视图，则跳过
        if (playerViews != null && playerViews.length >= 1 && playerViews[0] != null) {
            ViewGroup leftParent = (ViewGroup) playerViews[0].getParent();
            if (leftParent == leftPkContainer) {
                needReattachLeft = false;
                Logger.info("PlayerLayoutContainer \ud83c\udfaf \u5de6\u4fa7\u69fd\u4f4d\u5df2\u5728\u6b63\u786e\u4f4d\u7f6e\uff0c\u8df3\u8fc7\u79fb\u9664\u907f\u514dSurface\u9500\u6bc1");
            }
        }
        
        // 检查右侧容器：同样检查第二个视图
        if (playerViews != null && playerViews.length >= 2 && playerViews[1] != null) {
            ViewGroup rightParent = (ViewGroup) playerViews[1].getParent();
            if (rightParent == rightPkContainer) {
                needReattachRight = false;
                Logger.info("PlayerLayoutContainer \ud83c\udfaf \u53f3\u4fa7\u69fd\u4f4d\u5df2\u5728\u6b63\u786e\u4f4d\u7f6e\uff0c\u8df3\u8fc7\u79fb\u9664\u907f\u514dSurface\u9500\u6bc1");
                // 确保右侧容器可见
                if (rightPkContainer.getVisibility() != VISIBLE) {
                    Logger.warn("PlayerLayoutContainer \ud83d\udd27 \u53f3\u4fa7\u5bb9\u5668\u4e0d\u53ef\u89c1\uff0c\u7acb\u5373\u4fee\u590d: visibility=" + rightPkContainer.getVisibility());
                    rightPkContainer.setVisibility(VISIBLE);
                    rightPkContainer.setAlpha(1f);
                }
                
                // 确保右侧容器布局参数不为0
                int containerWidth = getWidth();
                ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
                if (containerWidth > 0 && (rLP.width <= 0 || rightPkContainer.getWidth() == 0)) {
                    int halfWidth = containerWidth / 2;
                    int totalH = pkActive ? dpToPx(pkHeight) : getHeight();
                    //  使用实时 pkTop 作为顶部对齐值
                    int top = pkActive ? dpToPx(pkTop) : 0;
                    Logger.warn("" 
                            + rLP.width + ", actual=" + rightPkContainer.getWidth() 
                            + NPStringFog.decode("") + halfWidth + "" + totalH);
                    rLP.width = halfWidth;
                    rLP.height = totalH;
                    rightPkContainer.setLayoutParams(rLP);
                    rightPkContainer.setX(halfWidth);
                    rightPkContainer.setY(top);
                    rightPkContainer.requestLayout();
                }
            }
        }
        
        // 在移除容器中的视图之前，先保存头像和名字TextView的引用
        ImageView savedBigAvatar = leftContainerHasAvatar ? bigAvatar : null;
        ImageView savedSmallAvatar = rightContainerHasAvatar ? smallAvatar : null;
        TextView savedBigName = leftContainerHasName ? bigName : null;
        
        // 清除可能存在的播放器视图和头像（只在需要时执行，避免重复操作导致Surface销毁）
        if (needReattachLeft) {
            Logger.info("");
            leftPkContainer.removeAllViews();
        }
        if (needReattachRight) {
            Logger.info("");
            rightPkContainer.removeAllViews();
        }
        
        // 在移除容器中的视图后，重新添加保存的头像
        // 只有在需要重新附加视图时才重新添加头像
        if (needReattachLeft && savedBigAvatar != null && bigAvatar != null) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5927\u7a97\u53e3\u5934\u50cf\u5230\u5bb9\u5668");
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bigAvatar.getLayoutParams();
            if (lp == null) {
                int size = dpToPx(120);
                lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = android.view.Gravity.CENTER;
            }
            leftPkContainer.addView(bigAvatar, lp);
        } else if (needReattachLeft && currentLayoutMode == LayoutMode.PRIVATE_CHAT) {
            // 私聊模式下没有可重新添加的大窗口头像时，创建头像
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u79c1\u804a\u6a21\u5f0f\u9996\u6b21\u521b\u5efa\u5927\u7a97\u53e3\u5934\u50cf");
            createAvatarViews();
        }
        
        if (needReattachRight && savedSmallAvatar != null && smallAvatar != null) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5c0f\u7a97\u53e3\u5934\u50cf\u5230\u5bb9\u5668");
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
            if (lp == null) {
                // 小窗口头像为 baseSize 的 60%
                int newSmallAvatarSize = (int)(baseSize * 0.6f);
                if (newSmallAvatarSize <= 0) {
                    newSmallAvatarSize = dpToPx(109); // 如果baseSize無效，使用默認值
                }
                lp = new FrameLayout.LayoutParams(newSmallAvatarSize, newSmallAvatarSize);
                lp.gravity = android.view.Gravity.CENTER;
            }
            rightPkContainer.addView(smallAvatar, lp);
        } else if (needReattachRight && currentLayoutMode == LayoutMode.PRIVATE_CHAT) {
            if (smallAvatar == null) {
                Logger.info("PlayerLayoutContainer \ud83d\udd27 \u79c1\u804a\u6a21\u5f0f\u9996\u6b21\u521b\u5efa\u5c0f\u7a97\u53e3\u5934\u50cf");
                createAvatarViews();
            } else {
                // 头像对象存在但未添加到容器，重新添加
                Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5c0f\u7a97\u53e3\u5934\u50cf\u5230\u5bb9\u5668");
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(109), dpToPx(109));
                lp.gravity = android.view.Gravity.CENTER;
                rightPkContainer.addView(smallAvatar, lp);
            }
        }
        
        // 重新添加保存的大窗口名字TextView
        // 注意：大窗口名字放在左侧容器，小窗口不显示名字
        if (needReattachLeft && savedBigName != null && bigName != null) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5927\u7a97\u53e3\u540d\u5b57TextView\u5230\u5bb9\u5668");
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bigName.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.gravity = android.view.Gravity.CENTER;
                lp.topMargin = dpToPx(80);
            }
            leftPkContainer.addView(bigName, lp);
        }

        if (playerViews == null || playerViews.length == 0) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }


        // 使用传入的模式，或者使用当前保存的模式（如果传入的模式是null）
        LayoutMode effectiveMode = (layoutMode != null) ? layoutMode : currentLayoutMode;
        Logger.info("PlayerLayoutContainer \ud83c\udfaf \u4f7f\u7528\u6a21\u5f0f: " + effectiveMode + NPStringFog.decode("") + currentLayoutMode + NPStringFog.decode("") + layoutMode + "");
        // PK双窗口模式或私聊模式：两个播放器视图直接平铺100%占满各自容器
        if (effectiveMode == LayoutMode.PK_DUAL ||
            effectiveMode == LayoutMode.PRIVATE_CHAT) {
            
            // 放入左侧容器，强制占满100%（只有在需要重新附加视图时才执行，避免Surface销毁）
            if (needReattachLeft && playerViews.length >= 1 && playerViews[0] != null) {
                // 先移除视图
                if (playerViews[0].getParent() != null) {
                    ((ViewGroup) playerViews[0].getParent()).removeView(playerViews[0]);
                }
                FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                leftPkContainer.addView(playerViews[0], leftParams);
                Logger.info("");
            } else if (!needReattachLeft) {
                Logger.info(NPStringFog.decode(""));
            }

            // 放入右侧容器，强制占满100%（只有在需要重新附加视图时才执行，避免Surface销毁）
            if (needReattachRight && playerViews.length >= 2 && playerViews[1] != null) {
                // 先移除视图
                if (playerViews[1].getParent() != null) {
                    ((ViewGroup) playerViews[1].getParent()).removeView(playerViews[1]);
                }
                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                rightPkContainer.addView(playerViews[1], rightParams);
                Logger.info("");
            } else if (!needReattachRight) {
                Logger.info(NPStringFog.decode(""));
            }
        } else {
            // 单人模式：在左侧容器中显示单个播放器视图（只有在需要重新附加视图时才执行，避免Surface销毁）
            if (needReattachLeft && playerViews.length >= 1 && playerViews[0] != null) {
                // 先移除视图
                if (playerViews[0].getParent() != null) {
                    ((ViewGroup) playerViews[0].getParent()).removeView(playerViews[0]);
                }
                leftPkContainer.addView(playerViews[0]);
                Logger.info("PlayerLayoutContainer \ud83c\udfaf \u69fd\u4f4d0\u6dfb\u52a0\u5230\u5de6\u4fa7\u5bb9\u5668\uff08\u5355\u4eba\u6a21\u5f0f\uff09");
            } else if (!needReattachLeft) {
                Logger.info(NPStringFog.decode(""));
            }
        }

        Logger.info("PlayerLayoutContainer \ud83c\udfaf \u5206\u914d\u5b8c\u6210 - \u5de6\u4fa7\u5bb9\u5668\u5b50\u89c6\u56fe\u6570: " + leftPkContainer.getChildCount() + NPStringFog.decode("") + rightPkContainer.getChildCount());
        
        // 仅当PK模式且右侧视图未重新附加时检查右侧容器布局，避免影响单人模式
        if (effectiveMode == LayoutMode.PK_DUAL && !needReattachRight) {
            int containerWidth = getWidth();
            int rightContainerWidth = rightPkContainer.getWidth();
            
            // 如果容器已加载（有宽度），但右侧容器宽度为0，强制修复
            if (containerWidth > 0 && rightContainerWidth == 0) {
                Logger.warn("");
                // 立即执行修复，不使用 post
                int halfWidth = containerWidth / 2;
                int totalH = pkActive ? dpToPx(pkHeight) : getHeight();
                //  使用实时 pkTop 作为顶部对齐值
                int top = pkActive ? dpToPx(pkTop) : 0;
                
                ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
                rLP.width = halfWidth;
                rLP.height = totalH;
                rightPkContainer.setLayoutParams(rLP);
                rightPkContainer.setX(halfWidth);
                rightPkContainer.setY(top);
                rightPkContainer.setVisibility(VISIBLE);
                rightPkContainer.setAlpha(1f);
                rightPkContainer.requestLayout();
                
                Logger.info("" + halfWidth + "" + totalH);
            }
        }
        
        // 单人模式交给单人布局处理
        if (effectiveMode != LayoutMode.PK_DUAL && effectiveMode != LayoutMode.PRIVATE_CHAT) {
            applySingleModeLayout();
            return;
        }

        // PK模式和私聊模式：添加子视图后立即重新应用布局参数
        // 无论 needReattach 是否为 true 都要执行，确保Surface尺寸正确
        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u6dfb\u52a0\u5b50\u89c6\u56fe\u540e\uff0c\u7acb\u5373\u91cd\u65b0\u5f3a\u5236\u5e94\u7528\u5e03\u5c40\u53c2\u6570");
        // PK模式：使用固定的 width/2 和 pkHeight
        if (effectiveMode == LayoutMode.PK_DUAL && pkActive) {
            int halfWidth = getWidth() / 2;
            int totalH = dpToPx(pkHeight);
            // 使用实时 pkTop 作为顶部对齐值
            int top = dpToPx(pkTop);
            
            // 左侧容器
            ViewGroup.LayoutParams lLP = leftPkContainer.getLayoutParams();
            lLP.width = halfWidth;
            lLP.height = totalH;
            leftPkContainer.setLayoutParams(lLP);
            leftPkContainer.setX(0);
            leftPkContainer.setY(top);
            
            // 右侧容器
            ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
            rLP.width = halfWidth;
            rLP.height = totalH;
            rightPkContainer.setLayoutParams(rLP);
            rightPkContainer.setX(halfWidth);
            rightPkContainer.setY(top);
            
            leftPkContainer.requestLayout();
            rightPkContainer.requestLayout();
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u91cd\u65b0\u5f3a\u5236\u5e94\u7528\u5b8c\u6210 - \u5de6\u53f3\u5bb9\u5668: " + halfWidth + "" + totalH + "");
        }
        
        // 在下一帧刷新布局
        post(() -> {
            refreshLayout2();
        });
    }


}
