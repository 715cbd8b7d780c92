/*
 * Draws a small subset of HTML-like markup as one glyph per character. Supported tags are links,
 * font colour, bold, font size and line breaks. Lines are justified by spreading leftover width
 * over each wrapped line's glyphs. setText runs parseRichText to build glyphs, then requests a
 * layout. onMeasure calls layoutLines to split the glyphs into lines, and onDraw calls drawLine,
 * which draws each glyph and records its hit box. onTouchEvent then uses those boxes to send a
 * tapped link's href to the listener.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;

import cn.m4399.operate.result.ApiResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignTextView extends View {
    /**
     * Content used to mark a line break segment; parseRichText turns it into a break glyph.
     */
    private static final String ENTER = "enter";
    /**
     * Capture groups by alternative: 1-2 link, 3-5 coloured link, 6-7 font colour, 8-9 bold with
     * colour, 10 bold, 11 font size. A line break has no group. Tag text must contain no
     * whitespace, or the tag is left as plain characters.
     */
    private static final Pattern markupPattern = Pattern.compile(
            // a link
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>" +
                    // a link with a color style after `href`
                    "|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>" +
                    // color
                    "|<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>" +
                    // bold, color
                    "|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>" +
                    // bold, unspecified color
                    "|<b\\s*?>(\\S*?)</b\\s*?>" +
                    // font size
                    "|<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>" +
                    // line break
                    "|<br\\s*?/\\s*?>"
    );

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private String text = "";
    private float paddingStart;
    private float paddingTop;
    private float textSize;
    private float lineSpacing;
    private int textColor;
    private float lineHeight;
    /**
     * Baselines of the lines drawn so far in the current onDraw; drawLine reads the previous
     * line's entry.
     */
    private final List<Float> lineTops = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    /**
     * One glyph per visible character, in text order, plus empty glyphs for size tags and line
     * breaks.
     */
    private final List<Glyph> glyphs = new ArrayList<>();
    private long lastDownTime;
    private Callback aLabelListener;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        initPaint();
    }

    /**
     * textGuide is a colour resource id, spacing is in dp and size is in sp. The colour and size
     * are set before setText because parsing uses the current text colour. A size tag inside the
     * text overrides the size set here.
     */
    public void applyStyle(String text, int textGuide, float spacingDp, int textSpString) {
        this.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        this.setTextColor(ResUtils2.getColor(textGuide));
        this.setLineSpacing(spacingDp);
        this.setTextSizeSp(textSpString);
        this.setText(text);
    }

    /**
     * True only when start <= value <= end. For example, start 10, end 20, value 15 gives 15 ==
     * 15; value 25 gives 25 vs 20, so false.
     */
    public boolean overlaps(float value, float start, float end) {
        return Math.max(start, value) == Math.min(value, end);
    }

    private static class Segment {
        String markup;
        String content;
        String href;
        boolean bold;
        int color;
    }

    private static class Line {
        Glyph[] glyphs;
        /**
         * Extra gap added after every glyph of the line so that a wrapped line fills the width.
         */
        float spacing;
    }

    private static class Glyph {
        String character;
        String link;
        int color;
        boolean bold;
        boolean lineBreak;
        float width;
        float[] xRange;
        float[] yRange;

        Glyph(int color) {
            this.color = color;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        lineTops.clear();

        // The first baseline sits one text size below the top padding; each later line moves down
        // by lineHeight plus lineSpacing.
        float y = paddingTop + textSize;
        for (int i = 0; i < lines.size(); ++i) {
            Line line = lines.get(i);
            drawLine(canvas, line, y, i);
            // Added after drawLine, so that drawing line i reads line i-1's baseline at index i-1.
            lineTops.add(y);
            y += lineHeight + lineSpacing;
        }
    }

    private void drawLine(Canvas canvas, Line line, float y, int i) {
        int capacity = line.glyphs.length;
        float x = paddingStart;
        for (int k = 0; k < capacity; ++k) {
            Glyph glyph = line.glyphs[k];
            Typeface typeface = glyph.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            paint.setColor(glyph.color);
            canvas.drawText(glyph.character, x, y, paint);
            // The horizontal box includes the glyph's share of justification spacing. The vertical
            // box runs from the previous baseline, or 0 for the first line, to this line's
            // baseline.
            glyph.xRange = new float[]{x, x + glyph.width + line.spacing};
            glyph.yRange = i == 0 ? new float[]{0, y} : new float[]{lineTops.get(i - 1), y};
            x += glyph.width + line.spacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width size is used. The measured width is the widest laid-out line and the
        // height comes from layoutLines, both as EXACTLY.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        float h = layoutLines(size);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) maxLineWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
    }

    /**
     * Greedy fill: a glyph that pushes the width over the limit starts the next line. The glyphs
     * before it share the gap left over. Example: width 100 and four glyphs of 30 reach 120 at the
     * fourth. avgExtra = (100 - 120 + 30) / 3 ≈ 3.33, so the first three glyphs fill 100 and the
     * fourth starts a new line at 30.
     */
    private float layoutLines(float width) {
        lines.clear();
        width = width - paddingStart * 2;

        float sizeUse = 0f;
        int lineCount = 0;
        int lineStart = 0;
        for (int i = 0; i < glyphs.size(); ++i) {
            Glyph g = glyphs.get(i);
            // A break closes the line with no spreading. The break glyph itself belongs to neither
            // line, since makeLine's end is exclusive and the next line starts after it.
            if (g.lineBreak) {
                lines.add(makeLine(lineStart, i, 0f));
                lineStart = i + 1;
                ++lineCount;
                sizeUse = 0f;
                continue;
            }

            Typeface typeFace = g.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeFace);

            float glyphSize = paint.measureText(g.character);
            g.width = glyphSize;
            sizeUse += g.width;

            if (sizeUse <= width)
                continue;

            float avgExtra = (width - sizeUse + glyphSize) / (i - lineStart);
            lines.add(makeLine(lineStart, i, avgExtra));

            // Move to next line, like it has been cut.
            sizeUse = g.width;
            ++lineCount;
            lineStart = i;
        }

        // The remaining glyphs always form a final line, even when there are none, so lines is
        // never empty after layout.
        lines.add(makeLine(lineStart, glyphs.size(), 0f));

        // The pre-increment counts that final line. For example, two lines with lineHeight 20,
        // spacing 2 and no padding give 2*20 + 1*2 = 42.
        return paddingTop * 2 + ++lineCount * lineHeight + (lineCount - 1) * lineSpacing;
    }

    private Line makeLine(int lineStart, int i, float avgExtra) {
        Line line = new Line();
        line.glyphs = new Glyph[i - lineStart];
        line.spacing = avgExtra;
        for (int k = lineStart; k < i; ++k) {
            line.glyphs[k - lineStart] = glyphs.get(k);
        }
        return line;
    }

    private float dpToSp;
    private float dp;

    {
        dpToSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                1, getResources().getDisplayMetrics());
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1f, getResources().getDisplayMetrics());
    }

    private void initPaint() {
        textSize = dpToSp * 13;
        paddingStart = paddingTop = dp * 0;
        lineSpacing = textSize * 0.1f;
        textColor = Color.BLACK;
        text = "";
        // With the empty text this clears the glyphs, so a view with no setText call draws
        // nothing.
        parseRichText();
        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void updateFontMetrics() {
        paint.setTextSize(textSize);
        // Line height is measured with the bold face, so bold and regular glyphs share one line
        // height.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    private float maxLineWidth() {
        List<Float> widths = new ArrayList<>();
        for (Line line : lines) {
            // Each line's width includes both paddings and the justification spacing after every
            // glyph.
            float width = 2 * paddingStart;
            for (Glyph glyph : line.glyphs) {
                width += glyph.width + line.spacing;
            }
            widths.add(width);
        }
        return Collections.max(widths);
    }

    private void parseRichText() {
        glyphs.clear();

        List<Segment> segments = new ArrayList<>();
        Matcher matcher = markupPattern.matcher(text);
        while (matcher.find()) {
            Segment segment = new Segment();
            segment.markup = matcher.group(0);
            // Exactly one alternative matched, and the first non-null group shows which one.
            if (matcher.group(1) != null) {
                segment.href = matcher.group(1);
                segment.content = matcher.group(2);
                segment.color = textColor;
            } else if (matcher.group(3) != null) {
                segment.href = matcher.group(3);
                segment.color = parseColorOrDefault(matcher.group(4));
                segment.content = matcher.group(5);
            } else if (matcher.group(6) != null) {
                segment.color = parseColorOrDefault(matcher.group(6));
                segment.content = matcher.group(7);
            } else if (matcher.group(8) != null) {
                segment.color = parseColorOrDefault(matcher.group(8));
                segment.content = matcher.group(9);
                segment.bold = true;
            } else if (matcher.group(10) != null) {
                segment.content = matcher.group(10);
                segment.bold = true;
                segment.color = textColor;
            } else if (matcher.group(11) != null) {
                // A size tag changes the whole view's text size, not just later glyphs, so the
                // last size tag wins. A value that cannot be parsed falls back to 13 sp.
                float textSizeSp;
                try {
                    textSizeSp = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                    textSizeSp = 13f;
                }
                setTextSizeSp(textSizeSp);

                segment.content = "";
            } else {
                segment.content = ENTER;
            }

            segments.add(segment);
        }

        // The outer loop body runs once and leaves at the break.
        for (int offset = 0, i, k; ; ) {
            for (Segment segment : segments) {
                // Segments are in match order, and each search starts after the previous markup,
                // so the plain characters before this markup become default-colour glyphs.
                i = text.indexOf(segment.markup, offset);
                for (k = offset; k < i; ++k) {
                    Glyph origin = new Glyph(textColor);
                    origin.character = String.valueOf(text.charAt(k));
                    glyphs.add(origin);
                }

                // An empty glyph measures 0 wide, so a size tag takes no space in the line.
                if (segment.content.isEmpty()) {
                    Glyph white = new Glyph(textColor);
                    white.character = "";
                    glyphs.add(white);
                } else if (segment.content.equals(ENTER)) {
                    Glyph linebreak = new Glyph(textColor);
                    linebreak.character = "";
                    linebreak.lineBreak = true;
                    glyphs.add(linebreak);
                } else {
                    for (char ch : segment.content.toCharArray()) {
                        String character = String.valueOf(ch);
                        Glyph origin = new Glyph(textColor);
                        origin.character = character;
                        origin.color = segment.color;
                        origin.bold = segment.bold;
                        origin.link = segment.href;
                        glyphs.add(origin);
                    }
                }

                offset = i + segment.markup.length();
            }

            // Plain text after the last markup.
            for (k = offset; k < text.length(); ++k) {
                Glyph origin = new Glyph(textColor);
                origin.character = String.valueOf(text.charAt(k));
                glyphs.add(origin);
            }

            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastDownTime = System.currentTimeMillis();
            performClick();
        } else if (action == MotionEvent.ACTION_UP) {
            // A press held longer than 500 ms is ignored on release.
            if (System.currentTimeMillis() - lastDownTime > 500)
                return true;

            float x = event.getX();
            float y = event.getY();
            // The first linked glyph whose box holds the touch point is reported, and the method
            // returns false. With no listener, the loop goes on and ends with true.
            for (Glyph g : glyphs) {
                if (g.xRange == null || g.yRange == null)
                    continue;

                if (!overlaps(x, g.xRange[0], g.xRange[1])
                        || !overlaps(y, g.yRange[0], g.yRange[1]))
                    continue;

                if (TextUtils.isEmpty(g.link))
                    continue;

                if (null != aLabelListener) {
                    aLabelListener.onResult(new ApiResult(ApiResult.SUCCESS, g.link));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void setTextSizeSp(float tsp) {
        // Converts sp to pixels with the scale computed in the initializer.
        this.textSize = tsp * dpToSp;
        paint.setTextSize(textSize);
    }

    private void setTextColor(int red) {
        this.textColor = red;
        paint.setColor(red);
    }

    private void setLineSpacing(float dps) {
        this.lineSpacing = dps * dp;
    }

    private int parseColorOrDefault(String value) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    private void setText(String text) {
        // A null text leaves the current text and layout unchanged.
        if (null == text)
            return;

        this.text = text;
        parseRichText();
        updateFontMetrics();
        requestLayout();
    }

    public void setOnALabelClick(Callback listener) {
        aLabelListener = listener;
    }
}
