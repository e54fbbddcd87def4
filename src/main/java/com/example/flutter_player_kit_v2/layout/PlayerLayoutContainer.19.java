package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.player.EventCenter;
import app.player.PlayerManager;
import obfuse.NPStringFog;

/**
 * 播放器布局容器控制器
 * 负责管理播放器在不同模式下的布局切换和TextureView的管理
 * 
 * 支持单人播放、PK双画面、私聊等模式的切换
 */
public class PlayerLayoutContainer extends FrameLayout {
    

    // 布局模式枚举
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }
    
    // 子布局容器
    public FrameLayout largeWindowLayout;      // 大窗口布局
    public FrameLayout smallWindowLayout; // 小窗口布局
    public ImageView largeCoverView;
    public ImageView smallCoverView;
    public ImageView largeAvatarView;
    public ImageView smallAvatarView;
    public TextView largeNameView;
    public TextView smallNameView;
    
    public String label;
    
    public int screenWidth;
    public int screenHeight;
    
    // 动画属性相关
    public AnimatorSet layoutAnimatorSet;
    private static final long ANIMATION_DURATION = 600; // 0.6秒动画时长
    
    // 拖动相关变量
    public double dragX = 0.0;
    public double dragY = 0.0;
    public boolean isDragging = false; // 是否正在拖动

    
    public double marginX = 0.0;       // X边距
    public double marginY = 0.0;       // Y边距
    
    public volatile boolean timerActive = false;
    
    // 私聊模式相关变量
    public volatile boolean privateChatActive = false;
    
    // 重置进行中标志
    public volatile boolean isResetting = false;
    
    public long privateChatEnterTime = 0L; // 私聊模式进入时间戳
    
    // 用户手动拖动标志
    public float fixedX = 0.0F; // 用户设置的固定X位置（绝对坐标px）
    public boolean userDragged = false;         // 用户是否手动拖动过位置
    
    // 记录用户拖动后的位置
    public float draggedY = -1.0F; // 用户拖动后固定的Y位置
    public float draggedX = -1.0F; // 用户拖动后固定的X位置
    
    public Runnable pendingRunnable = null;
    
    /**
     * 加载头像（支持本地文件、颜色占位符）
     */
    public final void loadAvatar(final ImageView iv, final String url, final String nickname, final boolean isSmallWindow) {
        try {
            Logger.info("" + url);
            
            // 设置ScaleType确保图片正确填充
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // 检查本地文件
            if (url != null && !url.isEmpty()) {
                File file = new File(url);
                if (file.exists()) {
                    // 加载本地文件图片
                    Glide.with(iv.getContext())
                        .load(file)
                        .apply(RequestOptions.circleCropTransform())
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                applyDrawable(resource, transition);
                            }
                            
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载被清除: " + url);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + url);
                                // 显示基于昵称生成的颜色背景
                                int color = 0;
                                if (nickname != null) {
                                    color = nickname.hashCode();
                                } else {
                                    color = 0x666666;
                                }
                                color = color & 0xFFFFFF;
                                color = color | 0xFF000000;
                                iv.setBackgroundColor(color);
                                iv.setVisibility(View.VISIBLE); // 确保颜色占位符可见
                            }
                            
                            public void applyDrawable(Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                iv.setImageDrawable(resource);
                                // 设置透明背景，确保不显示颜色背景
                                iv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                                Logger.info("PlayerLayoutContainer \uD83D\uDD25 头像图片加载成功，清除背景色");
                                
                                // ✅ LOCAL_PREVIEW模式检查：检查是否为LOCAL_PREVIEW模式
                                boolean shouldBeVisible = true;
                                PlayerManager currentEngine = PlayerManager.getInstance();
                                if ((currentEngine != null) && (currentEngine.getPlayMode() == 8)) {
                                    shouldBeVisible = false;
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式-头像加载完成但保持隐藏");
                                } else if (PlayerLayoutContainer.getCurrentMode(PlayerLayoutContainer.this) == LayoutMode.PRIVATE_CHAT
                                        && PlayerLayoutContainer.shouldShowVideo(PlayerLayoutContainer.this, isSmallWindow)) {
                                    // ✅ 私聊模式特殊处理：只有在私聊模式且有视频时才隐藏头像，否则显示头像
                                    shouldBeVisible = false;
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD25 私聊模式-头像异步加载完成但视频应显示，隐藏头像: " + (isSmallWindow ? "" : ""));
                                }
                                
                                if (!shouldBeVisible) {
                                    iv.setVisibility(View.GONE);
                                } else {
                                    // ✅ 确保头像正常显示
                                    iv.setVisibility(View.VISIBLE);
                                    iv.setAlpha(1.0f); // 确保完全不透明
                                    iv.bringToFront(); // 确保头像在最前面
                                    
                                    Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载成功: " + url);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D ImageView验证: visibility=" + iv.getVisibility() + 
                                            ", alpha=" + iv.getAlpha() + 
                                            ", width=" + iv.getWidth() + ", height=" + iv.getHeight() +
                                            ", drawable=" + (iv.getDrawable() != null ? "" : "null"));
                                    
                                    // 强制父容器重新绘制，确保图片渲染到屏幕
                                    if (iv.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) iv.getParent()).invalidate();
                                    }
                                }
                            }
                        });
                    return;
                } else {
                    Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像文件不存在: " + url);
                }
            }
            
            // 显示基于昵称生成的颜色背景（占位符）
            int color = 0;
            if (nickname != null && !nickname.isEmpty()) {
                color = nickname.hashCode();
            } else {
                color = 0x666666; // 默认灰色
            }
            color = color & 0xFFFFFF;
            color = color | 0xFF000000;
            
            iv.setBackgroundColor(color);
            Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 使用颜色占位符: " + Integer.toHexString(color));
            
        } catch (Exception ex) {
            Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + ex.getMessage());
        }
    }

    /**
     * 将dp单位转换为像素单位
     */
    public final int dpToPx(double dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    
    public final void dumpViewState(String source) {
        try {
            Logger.info("" + source + "):");
            String secondSeparator = NPStringFog.decode("");
            String firstSeparator = NPStringFog.decode("");
            if (largeWindowLayout != null) {
                int count = countVisibleViews(largeWindowLayout);
                boolean av =  (largeAvatarView != null && largeAvatarView.getVisibility() == View.VISIBLE);
                boolean nv =  (largeNameView != null && largeNameView.getVisibility() == View.VISIBLE);
                Logger.info("" + count + firstSeparator + av + secondSeparator + nv);
            }
            if (smallWindowLayout != null) {
                int count = countVisibleViews(smallWindowLayout);
                boolean av =  (smallAvatarView != null && smallAvatarView.getVisibility() == View.VISIBLE);
                boolean nv =  (smallNameView != null && smallNameView.getVisibility() == View.VISIBLE);
                Logger.info("" + count + firstSeparator + av + secondSeparator + nv);
            }
        } catch (Exception e) {
            Logger.warn("" + e.getMessage());
        }
    }
    
    /**
     * 重置所有状态
     */
    public void reset() {
        Logger.info("");
        
        stopPrivateChatMonitor();
        
        userDragged = false;
        draggedY = -1;
        draggedX = -1;
        Logger.info("PlayerLayoutContainer \uD83D\uDD04 已重置用户拖动标志和位置");
        
        // 标记重置进行中
        isResetting = true;
        privateChatActive = false;
        privateChatEnterTime = 0;
        
        dragX = 0;
        dragY = 0;
        marginX = 0;
        marginY = 0;
        isDragging = false;
        
        // 彻底清理小窗口的边框、圆角和所有UI元素
        if (smallWindowLayout != null) {
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 开始清理小窗口UI元素");
            
            // 清理overlay层（边框和黑色背景）
            for (int i = smallWindowLayout.getChildCount() - 1; i >= 0; i--) {
                View child = smallWindowLayout.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                    smallWindowLayout.removeViewAt(i);
                    Logger.info("PlayerLayoutContainer \uD83E\uDDF9 移除overlay: " + tag);
                }
            }
            
            // 清理背景、边框和圆角效果
            smallWindowLayout.setBackground(null);
            smallWindowLayout.setOutlineProvider(null);
            smallWindowLayout.setClipToOutline(false);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口边框和圆角样式");
            
            // 清理小窗口背景颜色
            smallWindowLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口背景色");
            if (smallAvatarView != null) {
                smallAvatarView.setVisibility(View.GONE);
                smallAvatarView.setImageDrawable(null);
                smallAvatarView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口头像");
            }
            if (smallNameView != null) {
                smallNameView.setVisibility(View.GONE);
                smallNameView.setText("");
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口名字文本");
            }
            if (smallCoverView != null) {
                smallCoverView.setVisibility(View.GONE);
                smallCoverView.setImageDrawable(null);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口封面");
            }
            smallWindowLayout.setVisibility(View.GONE);
            // 小窗口已完全清理
            Logger.info(NPStringFog.decode(""));
        }
        
        // 彻底清理大窗口
        if (largeWindowLayout != null) {
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 开始清理大窗口UI元素");
            
            // 清理渐变背景
            largeWindowLayout.setBackground(null);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已移除大窗口渐变背景");
            
            // 清理大窗口背景颜色
            largeWindowLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口背景色");
            
            if (largeAvatarView != null) {
                largeAvatarView.setVisibility(View.GONE);
                largeAvatarView.setImageDrawable(null);
                largeAvatarView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口头像");
            }
            if (largeNameView != null) {
                largeNameView.setVisibility(View.GONE);
                largeNameView.setText("");
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口名字文本");
            }
            if (largeCoverView != null) {
                largeCoverView.setVisibility(View.GONE);
                largeCoverView.setImageDrawable(null);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口封面");
            }
            // 大窗口已完全清理
            Logger.info(NPStringFog.decode(""));
        }
        
        // 清空标志位
        timerActive = false;
        
        // 切换到单人播放模式，确保大窗口布局正确
        switchToMode(LayoutMode.SINGLE, false);
        
        // 重置结束
        isResetting = false;
        
        Logger.info(NPStringFog.decode(""));
    }
    
    /**
     * 通知布局动画开始
     * @param mode 目标布局模式
     */
    public final void notifyLayoutAnimationStart(LayoutMode mode) {
        Map<String, Object> params = new HashMap<>();
        params.put("targetMode", mode.name());
        params.put("duration", ANIMATION_DURATION);
        EventCenter.getInstance().sendEvent("onLayoutAnimationStart", params);
    }
    
    /**
     * 通知布局动画结束
     * @param mode 当前布局模式
     */
    public final void notifyLayoutAnimationEnd(LayoutMode mode) {
        Map<String, Object> params = new HashMap<>();
        params.put("mode", mode.name());
        EventCenter.getInstance().sendEvent("onLayoutAnimationEnd", params);
    }
    
    
    /**
     * 确保TextureView层级正确
     */
    public final void ensureTextureLayers() {
        try {
            Logger.info("PlayerLayoutContainer \uD83D\uDD27 开始确保TextureView层级正确");
            bringSurfacesToFront(largeWindowLayout, "");
            bringSurfacesToFront(smallWindowLayout, "");
            Logger.info("PlayerLayoutContainer \uD83D\uDD27 TextureView层级确保完成");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
}
