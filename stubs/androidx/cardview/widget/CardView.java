// Stand-in for androidx.cardview.widget.CardView (AndroidX CardView, not served here).
// A FrameLayout; the project only checks whether a view's parent is one.
package androidx.cardview.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Unlike AndroidX CardView, draws no rounded card background or elevation.
 */
public class CardView extends FrameLayout {
    public CardView(Context context) {
        super(context);
    }
}
