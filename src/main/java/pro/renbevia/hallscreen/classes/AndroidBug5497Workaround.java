package pro.renbevia.hallscreen.classes;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In a full-screen window adjustResize does not shrink the content for a soft keyboard. This
 * sizes the content's first child to the visible frame while a keyboard hides part of it.
 */
public class AndroidBug5497Workaround {
    private View childOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        this.childOfContent = content.getChildAt(0);
        this.childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect frame = new Rect();
        this.childOfContent.getWindowVisibleDisplayFrame(frame);
        int usableHeightNow = frame.height();
        if (usableHeightNow != this.usableHeightPrevious) {
            int fullHeight = this.childOfContent.getRootView().getHeight();
            // More than a quarter hidden: a keyboard is up.
            if (fullHeight - usableHeightNow > fullHeight / 4) {
                this.childOfContent.getLayoutParams().height = usableHeightNow;
            } else {
                this.childOfContent.getLayoutParams().height = fullHeight;
            }
            this.childOfContent.requestLayout();
            this.usableHeightPrevious = usableHeightNow;
        }
    }
}
