/*
 * Provides an EditText that, on long press, reads the first clipboard item and, if TextChecker
 * accepts it, shows a small floating tip above the field; tapping the tip writes that text into
 * the field. The tip lives in its own window added through WindowManager. It is sized and placed
 * from its measured size and the field's position on screen. A global layout listener repositions
 * it while it is showing, and showWithText removes any earlier tip before adding the new one.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.TextChecker;

/**
 * 支持从剪贴板粘贴激活码的输入框。
 */
@SuppressLint("AppCompatCustomView")
public class InputCdkView extends EditText {

    /**
     * One tip per field, created with the view and reused for every paste.
     */
    private final PasteTooltip tooltip;

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tooltip = new PasteTooltip(context, this);
    }

    @Nullable
    private String getClipboardText() {
        // Returns null when there is no clipboard service, the clip is empty, or its first item
        // carries no text.
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData cd = cm.getPrimaryClip();
            if (cd != null && cd.getItemCount() > 0) {
                CharSequence text = cd.getItemAt(0).getText();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    public boolean pasteFromClipboard() {
        String clipboardText = getClipboardText();
        // When TextChecker rejects the text, no tip appears and the method returns false.
        if (TextChecker.isValid(clipboardText)) {
            tooltip.showWithText(clipboardText);
            return true;
        }
        return false;
    }

    @Override
    public boolean performLongClick() {
        // The superclass long click is never called and the click counts as handled, so the
        // default long-press handling of EditText does not run.
        pasteFromClipboard();
        return true;
    }

    private static class PasteTooltip {

        private final Context context;
        private final EditText anchor;
        private final View tipView;
        private final WindowManager.LayoutParams layoutParams;
        /**
         * Text written into the field when the tip is tapped; set by setPasteText before each
         * show.
         */
        private String pasteText = "";
        /**
         * Screen bounds of the tip from measureAnchor, used both as the window's size and position
         * and as the area touches are tested against.
         */
        private Rect anchorRect = new Rect();
        /**
         * Set after show and cleared by dismiss, so refreshPosition and dismiss act only on a tip
         * marked as shown.
         */
        private boolean showing = false;
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on layout passes of the tip's own tree, keeping the window aligned with the
                // field.
                refreshPosition();
            }
        };

        public PasteTooltip(Context context, EditText anchor) {
            this.context = context;
            this.anchor = anchor;
            tipView = View.inflate(context, ResUtils2.layoutId("m4399_ea_activation_view_paste_cdk_tool_tip"), null);
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            // FLAG_WATCH_OUTSIDE_TOUCH delivers outside touches to the touch listener below, and
            // FLAG_LAYOUT_IN_SCREEN lets x and y match the screen coordinates used by
            // measureAnchor.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            tipView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 点到了粘贴弹框之外，隐藏
                    if (!anchorRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                        dismiss();
                    }
                    return false;
                }
            });
            tipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    anchor.setText(pasteText);
                    // Places the cursor after the pasted text.
                    anchor.setSelection(pasteText.length());
                    dismiss();
                }
            });
        }

        private void show() {
            measureAnchor();
            updateLayoutParams();
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Errors adding the window are swallowed, yet showing is still set, so a later
                // dismiss tries removeView and swallows that error as well.
                wm.addView(tipView, layoutParams);
                tipView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception ex) {
                // ignored
            }
            showing = true;
        }

        private void refreshPosition() {
            if (showing) {
                measureAnchor();
                updateLayoutParams();
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.updateViewLayout(tipView, layoutParams);
                } catch (Exception ex) {
                    // ignored
                }
            }
        }

        private void setPasteText(String text) {
            pasteText = text;
            TextView pasteView = tipView.findViewById(ResUtils2.viewId("m4399_ea_id_paste_cdk_text"));
            // The label is the prefix string resource followed by the clipboard text.
            pasteView.setText(context.getString(ResUtils2.stringId("m4399_ea_activation_paste_cdk")) + text);
        }

        private void measureAnchor() {
            // A spec of size 0 with mode 0 is UNSPECIFIED, so the tip reports its own preferred
            // size.
            int size = View.MeasureSpec.makeMeasureSpec(0, 0);
            tipView.measure(size, size);
            int width = tipView.getMeasuredWidth();
            int height = tipView.getMeasuredHeight();

            int[] anchorPos = new int[2];
            anchor.getLocationOnScreen(anchorPos);
            // Centres the tip over the field and places its bottom at the field's top: a field at
            // (100, 500) 300 wide with a 120x40 tip gives x 190, y 460 and a rect of (190, 460,
            // 310, 500).
            int x = anchorPos[0] + (anchor.getWidth() - width) / 2;
            int y = anchorPos[1] - height;

            anchorRect = new Rect(x, y, x + width, y + height);
        }

        private void dismiss() {
            if (showing) {
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(tipView);
                    // The listener is removed together with the view so a detached tip no longer
                    // triggers repositioning.
                    tipView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } catch (Exception ex) {
                    // ignored
                }
                showing = false;
            }
        }

        private void updateLayoutParams() {
            // The window takes exactly the measured rect, so its size and its touch area always
            // agree.
            layoutParams.width = anchorRect.width();
            layoutParams.height = anchorRect.height();
            layoutParams.x = anchorRect.left;
            layoutParams.y = anchorRect.top;
        }

        public void showWithText(String text) {
            dismiss();
            setPasteText(text);
            show();
        }
    }
}
